/*
 * Codes for partial ("A") and whole ("B") bill adjustment; getValue returns the code typed as
 * Object.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 供给单据的调整（拆分）策略：部分调整，或整单调整
 */
public enum BillSplitStrategy {
    PART("A"), WHOLE("B");

    private final String value;

    BillSplitStrategy(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
