// Stand-in for the Kingdee Cosmic platform (kd.bos): one error of an entity operation, for one object.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
