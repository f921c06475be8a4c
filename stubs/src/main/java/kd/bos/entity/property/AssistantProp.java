package kd.bos.entity.property;

/** Stand-in for the host platform's assistant data property, a reference: its assistant data type ("asstTypeId"). */
public class AssistantProp extends BasedataProp {

    public String getAsstTypeId() {
        return values().getString("asstTypeId");
    }
}
