/*
 * Completeness-analysis event that turns selected work-in-process documents of one material into
 * requirements.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 齐套分析的在制转需求事件：一个物料（KEY_MATERIAL_ID）的选中单据（KEY_ENTITY_NUMBER）转为需求
 */
public class CPSWIPSupply2RequireEvent extends MRPEvent {

    private static final long serialVersionUID = 1L;
}
