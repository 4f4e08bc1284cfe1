/*
 * Carries a report scheme's plan ids, source ids and period type, set once in the constructor.
 * RptUtils.getRptSchemeInfo builds it, passing empty lists when the scheme lists no plans or
 * sources.
 */
package kd.mmc.mrp.rpt.entity;

import java.util.List;

/**
 * 报表方案（mrp_rptscheme）：适用的计划方案（空为全部）、需求来源（数据源，空为全部）、时间段类型
 */
public class RptSchemeInfo {

    private final List<Long> plan;
    private final List<Long> source;
    /** A 日，B 周，C 月 */
    private final String periodType;

    public RptSchemeInfo(List<Long> plan, List<Long> source, String periodType) {
        this.plan = plan;
        this.source = source;
        this.periodType = periodType;
    }

    public List<Long> getPlan() {
        return plan;
    }

    public List<Long> getSource() {
        return source;
    }

    public String getPeriodType() {
        return periodType;
    }
}
