package kd.bos.dataentity.metadata;

/** Stand-in for the host platform's property (field) of an entity. */
public interface IDataEntityProperty {

    String getName();
}
