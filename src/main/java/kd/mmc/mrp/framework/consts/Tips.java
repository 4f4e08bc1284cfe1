package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 运算步骤的描述文本
 */
public class Tips {

    public static String getCalcStart() {
        return ResManager.loadKDString("运算开始", "Tips_0", "mmc-mrp-framework");
    }

    public static String getCalcEnd() {
        return ResManager.loadKDString("运算结束", "Tips_1", "mmc-mrp-framework");
    }

    public static String getGetRequireDatas() {
        return ResManager.loadKDString("获取需求数据", "Tips_2", "mmc-mrp-framework");
    }

    public static String getGetSupplyDatas() {
        return ResManager.loadKDString("获取供给数据", "Tips_3", "mmc-mrp-framework");
    }

    public static String getRequireConfigList() {
        return ResManager.loadKDString("获取需求配置号列表", "Tips_4", "mmc-mrp-framework");
    }

    public static String getGetMaterialTableData() {
        return ResManager.loadKDString("获取物料计划数据", "Tips_5", "mmc-mrp-framework");
    }

    public static String getGetMaterialExtendDatas() {
        return ResManager.loadKDString("获取物料扩展数据", "Tips_6", "mmc-mrp-framework");
    }

    public static String getGetBomDatas() {
        return ResManager.loadKDString("获取BOM数据", "Tips_7", "mmc-mrp-framework");
    }

    public static String getGetOrgRelationDatas() {
        return ResManager.loadKDString("获取组织关系数据", "Tips_8", "mmc-mrp-framework");
    }

    public static String getInitWorkcalendar() {
        return ResManager.loadKDString("初始化工作日历", "Tips_9", "mmc-mrp-framework");
    }

    public static String getReserveRecordData() {
        return ResManager.loadKDString("获取预留记录数据", "Tips_10", "mmc-mrp-framework");
    }

    public static String getClearPlanorders() {
        return ResManager.loadKDString("清理计划订单", "Tips_11", "mmc-mrp-framework");
    }

    public static String getDeleteMaterialPlanInfo() {
        return ResManager.loadKDString("删除物料计划信息", "Tips_12", "mmc-mrp-framework");
    }

    public static String getCalcNetdemands() {
        return ResManager.loadKDString("计算净需求", "Tips_13", "mmc-mrp-framework");
    }

    public static String getGenPlanorders() {
        return ResManager.loadKDString("生成计划订单", "Tips_14", "mmc-mrp-framework");
    }

    public static String getSaveRecords() {
        return ResManager.loadKDString("保存计算明细", "Tips_15", "mmc-mrp-framework");
    }

    public static String getSaveReserveRelationDatas() {
        return ResManager.loadKDString("保存预留关系", "Tips_16", "mmc-mrp-framework");
    }

    public static String getCreatePeginfo() {
        return ResManager.loadKDString("生成执行结果表", "Tips_17", "mmc-mrp-framework");
    }

    public static String getReleaseReserveRecord() {
        return ResManager.loadKDString("释放预留记录", "Tips_18", "mmc-mrp-framework");
    }

    public static String getSelectBillRequireList() {
        return ResManager.loadKDString("获取选单需求", "Tips_19", "mmc-mrp-framework");
    }

    public static String getSimulationRequireList() {
        return ResManager.loadKDString("获取模拟需求", "Tips_20", "mmc-mrp-framework");
    }

    public static String getEdcAdjustsuggest() {
        return ResManager.loadKDString("生成调整建议", "Tips_21", "mmc-mrp-framework");
    }

    public static String getSyncMaterialPlanInfo() {
        return ResManager.loadKDString("同步物料计划信息", "Tips_22", "mmc-mrp-framework");
    }

    public static String getLongestPath() {
        return ResManager.loadKDString("计算模拟结果", "Tips_23", "mmc-mrp-framework");
    }

    public static String getInventoryQty() {
        return ResManager.loadKDString("计算可用库存和在途数量", "Tips_24", "mmc-mrp-framework");
    }

    public static String getSavePurforecast() {
        return ResManager.loadKDString("生成采购预测", "Tips_25", "mmc-mrp-framework");
    }

    public static String getSupply2Require() {
        return ResManager.loadKDString("在制供应转需求", "Tips_27", "mmc-mrp-framework");
    }
}
