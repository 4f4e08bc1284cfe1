package kd.mmc.mrp.integrate.entity;

/**
 * 需求数据模型：运算结果输出的实体
 */
public class RequireDataModel {

    private static final String OUTPUT_TYPE = "mrp_planorder";
    private static final String OUTPUT_COLLABORATIVEORDER = "mrp_collaborativeorder";

    /**
     * 计划订单输出实体
     */
    public String getOutputType() {
        return OUTPUT_TYPE;
    }

    /**
     * 协同计划单输出实体
     */
    public String getOutputCollaborativeorder() {
        return OUTPUT_COLLABORATIVEORDER;
    }

    /**
     * 计划订单是否输出到建议订单扩展实体：本产品的计划订单输出实体（mrp_planorder）即是
     */
    public boolean isPlanOrderExtendEntity() {
        return true;
    }
}
