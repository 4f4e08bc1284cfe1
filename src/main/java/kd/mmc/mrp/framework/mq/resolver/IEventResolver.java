package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 计算节点的事件处理器：按类名创建（公共无参构造方法）
 */
public interface IEventResolver {

    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
