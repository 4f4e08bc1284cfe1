/*
 * Deletes the bills carried by a clear event: the entity name and the id collection come from the
 * event parameters and go to DeleteServiceHelper as a single "id in" filter.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.clear;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 清理事件（计划订单、协同计划单）的解析器：删除事件带来的单据
 */
public class MRPBillClearResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // Cast to String, so an entity parameter of another type throws, and the consumer records
        // that on the event.
        String entityName = (String) event.getParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER);
        Object ids = event.getParam(MultiThreadCacheKey.KEY_BILL_IDS);
        DeleteServiceHelper.delete(entityName, new QFilter[] { new QFilter("id", "in", ids) });
    }
}
