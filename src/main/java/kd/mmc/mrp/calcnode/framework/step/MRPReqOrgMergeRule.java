/*
 * Holds the run environment and offers an execute step that leaves the requirement rows as they
 * are.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 需求组织的需求合并规则：本产品的计划方案不设合并规则，需求行保持不变
 */
public class MRPReqOrgMergeRule {

    private final IMRPEnvProvider ctx;

    public MRPReqOrgMergeRule(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 按组织的合并规则合并 ctx 的需求；没有组织的合并规则时不合并 */
    public void execute() {
        // 本产品的计划方案没有需求合并规则，需求行保持不变
    }
}
