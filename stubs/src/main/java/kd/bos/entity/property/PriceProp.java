package kd.bos.entity.property;

/** Stand-in for the host platform's price property, a decimal. */
public class PriceProp extends DecimalProp {
}
