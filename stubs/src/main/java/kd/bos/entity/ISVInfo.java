package kd.bos.entity;

/** Stand-in for the host platform's developer (ISV) record. */
public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ISVInfo[" + id + "]";
    }
}
