package kd.bos.entity.datamodel.events;

/** Stand-in for the host platform's one change of a value: old, new and the entry row (-1 for the header). */
public class ChangeData {

    private final Object oldValue;
    private final Object newValue;
    private final int rowIndex;

    public ChangeData(Object oldValue, Object newValue, int rowIndex) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
