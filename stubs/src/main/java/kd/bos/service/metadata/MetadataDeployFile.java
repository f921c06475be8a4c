package kd.bos.service.metadata;

/** Stand-in for the host platform's metadata file to deploy: its name and content. */
public class MetadataDeployFile {

    private String fileName;
    private byte[] contentBytes;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }
}
