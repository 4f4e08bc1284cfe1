/*
 * Immutable pair of counts set once in the constructor and read back through the getters.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

/**
 * 供需平衡的结果：参与平衡的需求数、供给数
 */
public class MRPDataBalanceResult {

    private final int requireCount;
    private final int supplyCount;

    public MRPDataBalanceResult(int requireCount, int supplyCount) {
        this.requireCount = requireCount;
        this.supplyCount = supplyCount;
    }

    public int getRequireCount() {
        return requireCount;
    }

    public int getSupplyCount() {
        return supplyCount;
    }
}
