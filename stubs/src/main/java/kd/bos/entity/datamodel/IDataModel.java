package kd.bos.entity.datamodel;

/** Stand-in for the host platform's data model of a form: field values by key. */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);
}
