package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform's event of a field value changed, with the change. */
public class PropertyChangedArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ChangeData change;

    public PropertyChangedArgs(String name, Object oldValue, Object newValue, int rowIndex) {
        super(name);
        this.name = name;
        this.change = new ChangeData(oldValue, newValue, rowIndex);
    }

    public IDataEntityProperty getProperty() {
        return () -> name;
    }

    public ChangeData[] getChangeSet() {
        return new ChangeData[] {change};
    }
}
