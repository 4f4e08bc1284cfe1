/*
 * Holds a supplier and a purchaser value as primitive longs; each stays zero until its setter
 * runs, and setters accept any value.
 */
package kd.mmc.mrp.controlnode.framework.step.adjust;

public class MRPEdcPurchaseOrderVo {

	private long supplier;
	private long purchaser;

	public long getSupplier() {
		return supplier;
	}

	public void setSupplier(long supplier) {
		this.supplier = supplier;
	}

	public long getPurchaser() {
		return purchaser;
	}

	public void setPurchaser(long purchaser) {
		this.purchaser = purchaser;
	}
}
