/*
 * Save event for one material's cached results; the tag names the reply statistic that carries the
 * saved row count.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 保存事件：保存一个物料在运算缓存中的结果数据；应答以事件标签为统计项带回保存的行数
 */
public class MRPSaveDataEvent extends MRPEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Statistic key under which the reply reports saved rows; DispatchMRPSaveDataEvent reads the
     * total back under this same tag.
     */
    private String tag;

    private String materialId;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }
}
