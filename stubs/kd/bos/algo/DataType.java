// Stand-in for the Kingdee Cosmic platform (kd.bos): the value types of DataSet fields.
package kd.bos.algo;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataType {

    public static final DataType LongType = new DataType("long") { };
    public static final DataType IntegerType = new DataType("int") { };
    public static final DataType StringType = new DataType("text") { };
    public static final DataType BigDecimalType = new DataType("decimal") { };
    public static final DataType BooleanType = new DataType("boolean") { };
    public static final DataType DateType = new DataType("datetime") { };

    private final String fieldType;

    private DataType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** The value as the type's Java class (Long, Integer, String, BigDecimal, Boolean, Date); LongType turns null into 0L. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return type == LongType ? Long.valueOf(0L) : null;
        }
        return DynamicObjectType.convertValue(type.fieldType, value);
    }
}
