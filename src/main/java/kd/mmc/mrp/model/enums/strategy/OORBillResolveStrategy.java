/*
 * Parses the plan's strategy code for bills outside the run's range.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 差异数据（超范围单据）的处理策略：计划方案 oorstrategy，A 忽略，B 记录异常标记
 */
public enum OORBillResolveStrategy {
    IGNORE("A"), RECORDEXCEPTIONTAG("B");

    private final String value;

    OORBillResolveStrategy(String value) {
        this.value = value;
    }

    public static OORBillResolveStrategy parse(String value) {
        // Only "B" selects recording; "A", null or any unknown code falls back to IGNORE.
        return RECORDEXCEPTIONTAG.value.equals(value) ? RECORDEXCEPTIONTAG : IGNORE;
    }
}
