/*
 * Maps each of the three report types to the one-letter code stored on a report scheme.
 */
package kd.mmc.mrp.rpt.enmus;

/**
 * 报表方案的报表类型（mrp_rptscheme.rpttype）
 */
public enum RptTypeEnum {
    PRODUCTION_FORECAST("A"), STOCK_FORECAST("B"), DOCUMENTS_PLAN("C");

    private final String value;

    RptTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
