/*
 * Serializable node of a simulation result tree. The id, the parent id and the level are fixed at
 * construction, and the other fields are set afterwards.
 */
package kd.mmc.mrp.common.simulationplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;

public class SimulationEntryEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Holds the parent node's id, so nodes link into a tree by matching pid to another node's id.
	 */
	private String pid;
	private String billId;
	private String billEntryId;
	private Long materialId;
	private Long unit;
	private BigDecimal requireQty = BigDecimal.ZERO;
	private BigDecimal supplyQty = BigDecimal.ZERO;
	private String entryType;
	private BigDecimal qtyNumerator = BigDecimal.ZERO;
	private BigDecimal qtyDenominator = BigDecimal.ZERO;
	private BigDecimal dynamicScrapRatio = BigDecimal.ZERO;
	private BigDecimal fixScrap = BigDecimal.ZERO;
	private String wastaGerateFormula;
	private BigDecimal newPlanOrderQty = BigDecimal.ZERO;
	private BigDecimal invQty = BigDecimal.ZERO;
	private BigDecimal invFullSetQty = BigDecimal.ZERO;
	private BigDecimal wayFullSetQty = BigDecimal.ZERO;
	/**
	 * Unlike the other quantities these two have no zero default, so their getters return null
	 * until set.
	 */
	private BigDecimal childInvQty;
	private BigDecimal childWayQty;
	private Integer level;

	public SimulationEntryEntity(String id, String pid, Integer level) {
		this.id = id;
		this.pid = pid;
		this.level = level;
	}

	public String getId() {
		return id;
	}

	public String getPid() {
		return pid;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillEntryId() {
		return billEntryId;
	}

	public void setBillEntryId(String billEntryId) {
		this.billEntryId = billEntryId;
	}

	/**
	 * Takes a primitive long, so passing a null Long unboxes and throws NullPointerException.
	 */
	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}

	public Long getUnit() {
		return unit;
	}

	/**
	 * Takes a primitive long like setMaterialId, so a null Long throws NullPointerException here
	 * as well.
	 */
	public void setUnit(long unit) {
		this.unit = unit;
	}

	public BigDecimal getRequireQty() {
		return requireQty;
	}

	public void setRequireQty(BigDecimal requireQty) {
		this.requireQty = requireQty;
	}

	public BigDecimal getSupplyQty() {
		return supplyQty;
	}

	public void setSupplyQty(BigDecimal supplyQty) {
		this.supplyQty = supplyQty;
	}

	public String getEntryType() {
		return entryType;
	}

	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}

	public BigDecimal getQtyNumerator() {
		return qtyNumerator;
	}

	public void setQtyNumerator(BigDecimal qtyNumerator) {
		this.qtyNumerator = qtyNumerator;
	}

	public BigDecimal getQtyDenominator() {
		return qtyDenominator;
	}

	public void setQtyDenominator(BigDecimal qtyDenominator) {
		this.qtyDenominator = qtyDenominator;
	}

	public BigDecimal getDynamicScrapRatio() {
		return dynamicScrapRatio;
	}

	public void setDynamicScrapRatio(BigDecimal dynamicScrapRatio) {
		this.dynamicScrapRatio = dynamicScrapRatio;
	}

	public BigDecimal getFixScrap() {
		return fixScrap;
	}

	public void setFixScrap(BigDecimal fixScrap) {
		this.fixScrap = fixScrap;
	}

	public String getWastaGerateFormula() {
		return wastaGerateFormula;
	}

	public void setWastaGerateFormula(String wastaGerateFormula) {
		this.wastaGerateFormula = wastaGerateFormula;
	}

	public BigDecimal getNewPlanOrderQty() {
		return newPlanOrderQty;
	}

	public void setNewPlanOrderQty(BigDecimal newPlanOrderQty) {
		this.newPlanOrderQty = newPlanOrderQty;
	}

	public BigDecimal getInvQty() {
		return invQty;
	}

	public void setInvQty(BigDecimal invQty) {
		this.invQty = invQty;
	}

	public BigDecimal getInvFullSetQty() {
		return invFullSetQty;
	}

	public void setInvFullSetQty(BigDecimal invFullSetQty) {
		this.invFullSetQty = invFullSetQty;
	}

	public BigDecimal getWayFullSetQty() {
		return wayFullSetQty;
	}

	public void setWayFullSetQty(BigDecimal wayFullSetQty) {
		this.wayFullSetQty = wayFullSetQty;
	}

	public BigDecimal getChildInvQty() {
		return childInvQty;
	}

	public void setChildInvQty(BigDecimal childInvQty) {
		this.childInvQty = childInvQty;
	}

	public BigDecimal getChildWayQty() {
		return childWayQty;
	}

	public void setChildWayQty(BigDecimal childWayQty) {
		this.childWayQty = childWayQty;
	}
}
