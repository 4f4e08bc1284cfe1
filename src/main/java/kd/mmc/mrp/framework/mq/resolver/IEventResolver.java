/*
 * Calc-node handler that processes one event within a calculation environment.
 */
package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 计算节点的事件解析器：在运算环境上处理一个事件；实现类须有公共无参构造方法（按类名创建）
 */
public interface IEventResolver {

    /**
     * Implementations are created by class name, so they need a public no-arg constructor.
     */
    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
