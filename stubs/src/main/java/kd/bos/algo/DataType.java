package kd.bos.algo;

/** Stand-in for the host platform's types of data set fields. */
public enum DataType {
    StringType,
    LongType,
    BooleanType,
    /** Stand-in only: a queried field, which keeps the values as the rows hold them. */
    AnyType
}
