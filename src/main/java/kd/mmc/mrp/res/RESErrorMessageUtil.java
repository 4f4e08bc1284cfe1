/*
 * Returns localized labels for resource planning: the plan type for a run form id and the name of
 * the BOM expansion step, both loaded from one resource project.
 */
package kd.mmc.mrp.res;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资源计划的提示文本
 */
public class RESErrorMessageUtil {

    private static final String PROJECT = "mmc-mrp-res";

    /**
     * 运算表单对应的计划类型：资源计划或资源评估
     */
    public static String getExecMode(String formId) {
        if ("mrp_resourceplan_exec".equals(formId)) {
            return ResManager.loadKDString("资源计划", "RESErrorMessageUtil_0", PROJECT);
        }
        if ("mrp_resourceassess_exec".equals(formId)) {
            return ResManager.loadKDString("资源评估", "RESErrorMessageUtil_1", PROJECT);
        }
        // Any other form id, including null, yields an empty string.
        return "";
    }

    /**
     * 资源计划展开BOM步骤的名称
     */
    public static String getDevStepName() {
        return ResManager.loadKDString("资源计划BOM展开", "RESErrorMessageUtil_2", PROJECT);
    }
}
