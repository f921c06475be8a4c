package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform's event of a field value changed: the field. */
public class PropertyChangedArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;

    public PropertyChangedArgs(String name) {
        super(name);
        this.name = name;
    }

    public IDataEntityProperty getProperty() {
        return () -> name;
    }
}
