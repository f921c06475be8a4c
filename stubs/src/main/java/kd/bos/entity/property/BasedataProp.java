package kd.bos.entity.property;

/** Stand-in for the host platform's reference (basedata) property: the entity it refers to ("baseEntityId"). */
public class BasedataProp extends FieldProp {

    public String getBaseEntityId() {
        return values().getString("baseEntityId");
    }
}
