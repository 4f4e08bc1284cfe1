// Stand-in for the Kingdee Cosmic platform (kd.bos): the options of an entity operation (the stand-in takes none).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
