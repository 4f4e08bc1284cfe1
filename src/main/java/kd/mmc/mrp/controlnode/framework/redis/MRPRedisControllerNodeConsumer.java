package kd.mmc.mrp.controlnode.framework.redis;

/**
 * redis消息让控制节点去处理
 *
 *
 **/

public class MRPRedisControllerNodeConsumer {
}
