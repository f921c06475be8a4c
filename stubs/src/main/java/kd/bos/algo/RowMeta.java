package kd.bos.algo;

/** Stand-in for the host platform's row meta: the fields of a data set, in order. */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** The position of the named field; a name the data set does not hold is an error. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("the data set has no field " + name);
    }
}
