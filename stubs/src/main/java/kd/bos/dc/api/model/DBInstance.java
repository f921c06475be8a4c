package kd.bos.dc.api.model;

/** Stand-in for the host platform's database instance of a data center. */
public class DBInstance {

    private final String instance;

    public DBInstance(String instance) {
        this.instance = instance;
    }

    public String getDBInsatnce() {
        return instance;
    }
}
