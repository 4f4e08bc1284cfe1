package kd.mmc.mrp.common.enums;

/**
 * BOM分录的联副产品类型：普通子项没有类型
 */
public enum CopTypeEnum {
    /** 联产品 */
    JOINTPRODUCT("1"),
    /** 副产品 */
    BYPRODUCT("2");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    /** 值对应的类型；普通子项（空值、"null"）为 null */
    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum type : values()) {
            // The comparison calls equals on the stored code, so matching is exact; a null input
            // never throws and falls through to null, as does any unknown code.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
