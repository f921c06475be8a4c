package kd.bos.entity.property;

/** Stand-in for the host platform's amount property, a decimal. */
public class AmountProp extends DecimalProp {
}
