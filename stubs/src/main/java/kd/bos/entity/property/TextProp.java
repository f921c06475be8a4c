package kd.bos.entity.property;

/** Stand-in for the host platform's text property: its length limits ("maxLength", "minLength"). */
public class TextProp extends FieldProp {

    public int getMaxLenth() {
        return values().getIntValue("maxLength");
    }

    public int getMinLenth() {
        return values().getIntValue("minLength");
    }
}
