package kd.mmc.mrp.framework.step;

/**
 * 运算子步骤
 */
public interface IMRPSubStep {
}
