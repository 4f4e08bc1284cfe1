package kd.mmc.mrp.framework;

/**
 * 分发事件：把运算结果的保存按物料分成事件发给计算节点，等待全部应答
 */
public interface IDispatchEvent {

    /**
     * 发出保存事件并等待应答，返回保存的数据行数
     */
    int dispatchEvent();
}
