package kd.mmc.mrp.controlnode;

/**
 * MRP运算-控制节点服务样本
 *
 *
 **/
public class MRPControlNodeStub {
    
}
