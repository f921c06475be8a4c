package kd.bos.algo;

/** Stand-in for the host platform's field of a data set: its name (rows hold values of any type). */
public class Field {

    private final String name;

    /**
     * The data type is dropped in this stub, unlike the platform's field, which keeps it.
     */
    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
