package kd.bos.service.metadata;

/** Stand-in for the host platform's result of a metadata deploy. */
public class MetadataDeployResult {

    private final boolean success;

    public MetadataDeployResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
