/*
 * Holds the string keys for the "pom_allocationplan" entity and its fields as public static final
 * constants, so code that reads or writes this data can share one spelling of each key. There is
 * no state and there are no methods. Header keys come first, starting with ID. Material and
 * quantity keys follow. Most quantities have a plain key plus "(基本单位)" and "(辅助单位)" variants,
 * which line up with the three unit keys UNIT, UNIT_BASE and UNIT_AUX. Status, source, supply and
 * tracking keys close the list.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

/**
 * 调拨要货实体常量定义
 */
public class AllocPlanConst {

    // 单据实体
    public static final String ENTITY = "pom_allocationplan";

    // 单据头
    public static final String ID            = "id";
    /**
     * Key of the bill number field in the header. Keys such as this one and "materiel" behind
     * MATERIAL must stay exactly as written. Only the constant names are free to change, and only
     * if every use changes with them.
     */
    public static final String BILL_NO       = "billno";
    // 单据状态(字典)
    public static final String BILL_STATUS   = "billstatus";
    // 业务状态(字典)
    public static final String BIZ_STATUS    = "status";
    // 单据日期
    public static final String BILL_DATE     = "billdate";
    // 组织
    public static final String REQ_ORG       = "org";
    // 需求日期
    public static final String REQ_DATE      = "requestdate";
    // 供货组织
    public static final String OUT_ORG       = "outstockorg";
    // 调出仓库
    public static final String OUT_WAREHOUSE = "outwarehouse";
    // 调出仓位
    public static final String OUT_LOCATION  = "outlocation";
    // 需求组织
    public static final String IN_ORG        = "instockorg";
    // 调入仓库
    public static final String IN_WAREHOUSE  = "inwarehouse";
    // 调入仓位
    public static final String IN_LOCATION   = "inlocation";
    // 物料
    public static final String MATERIAL      = "materiel";
    // 库存单位
    public static final String UNIT          = "stockunitid";
    // 基本单位
    public static final String UNIT_BASE     = "materialunitid";
    // 辅助单位
    public static final String UNIT_AUX      = "auxunitid";
    // 要货数量
    public static final String REQ_QTY       = "requestqty";
    // 要货数量（基本单位）
    public static final String REQ_QTY_BASE  = "requestbaseqty";
    // 要货数量（辅助单位）
    public static final String REQ_QTY_AUX   = "requestauxqty";
    // 计划数量
    public static final String PLAN_QTY      = "mplanqty";
    // 计划数量（基本单位）
    public static final String PLAN_QTY_BASE = "mplanbaseqty";
    // 计划数量（辅助单位）
    public static final String PLAN_QTY_AUX  = "mplanauxqty";
    // 已下推数量（基本单位）
    public static final String PUSHED_QTY_BASE = "pushedbaseqty";
    // 已分配调拨数量
    public static final String ALLOC_QTY       = "allocationqty";
    // 已分配调拨数量（基本单位）
    public static final String ALLOC_QTY_BASE  = "allocbaseqty";
    // 来源
    public static final String SOURCE = "source";
    // 供应模式(mrp)
    public static final String SUPPLY_MODE = "supplymode";
    // 供应商
    public static final String SUPPLY_ID = "supplierid";
    // 关闭人
    public static final String CLOSER = "closer";
    // 关闭时间
    public static final String CLOSE_TIME = "closetime";
    // 配置属性
    public static final String CONFIGUREDCODE = "configuredcode";
    // 跟踪号
    public static final String TRACKNUMBER = "tracknumber";
    //上游单据投放标记
    public static final String UPPER_BILL = "upperbillid_tag";
}
