/*
 * Fans out save work per material and collects the saved row counts. dispatchEvent resets the
 * tag's counter in the shared DefaultOnResponse and publishes one event per material from
 * getMaterialIds. It then blocks in wait4Response and reads the tag's counter back. Subclasses
 * choose the materials and the event type.
 */
package kd.mmc.mrp.integrate;

import java.util.Collection;

import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPSaveDataEvent;

/**
 * 按物料分发保存事件：每个有数据的物料一个事件，等待全部应答，返回应答中以标签统计的保存行数
 */
public abstract class DispatchMRPSaveDataEvent implements IDispatchEvent {

    protected final IMRPEnvProvider ctx;
    protected final String tag;

    protected DispatchMRPSaveDataEvent(IMRPEnvProvider ctx, String tag) {
        this.ctx = ctx;
        this.tag = tag;
    }

    @Override
    public int dispatchEvent() {
        IMRPEventManager mq = ctx.getMQManager();
        DefaultOnResponse onResponse = (DefaultOnResponse) mq.getOnResponse();
        // Reset before publishing, so the counter starts this round under the tag.
        onResponse.resetStatsCount(tag);
        for (String materialId : getMaterialIds()) {
            MRPSaveDataEvent event = createEvent();
            event.setMrpContextId(ctx.getMRPContextId());
            event.setTag(tag);
            event.setMaterialId(materialId);
            mq.publishCalcEvent(event);
        }
        // Waits for every pending event of the manager, not only these, and throws if a calc node
        // reported an error or the run was stopped.
        mq.wait4Response();
        // The long total is narrowed to int on return.
        return (int) onResponse.getStatsCount(tag);
    }

    /** 有待保存数据的物料 */
    protected abstract Collection<String> getMaterialIds();

    protected abstract MRPSaveDataEvent createEvent();
}
