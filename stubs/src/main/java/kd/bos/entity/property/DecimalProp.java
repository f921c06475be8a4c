package kd.bos.entity.property;

/** Stand-in for the host platform's decimal property: its precision and scale. */
public class DecimalProp extends FieldProp {

    public int getPrecision() {
        return values().getIntValue("precision");
    }

    public int getScale() {
        return values().getIntValue("scale");
    }
}
