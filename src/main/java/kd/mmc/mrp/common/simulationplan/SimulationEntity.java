/*
 * Serializable, mostly mutable record for one simulated demand or supply line. The material and
 * the source bill number are fixed at construction and everything else is set afterwards.
 */
package kd.mmc.mrp.common.simulationplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;

public class SimulationEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long material;
	private String reqsourcebillno;
	private String materialattr;
	private boolean exception;
	private String billno;
	private String billentryseq;
	private Long demandauxpty;
	private Long configuredcode;
	private Long tracknumber;
	/**
	 * The BigDecimal quantities start at BigDecimal.ZERO, so their getters return zero rather than
	 * null until a value is set.
	 */
	private BigDecimal demandqty = BigDecimal.ZERO;
	private BigDecimal supplyqty = BigDecimal.ZERO;
	/**
	 * Boxed Boolean fields stay null until set; unboxing one before it is set throws
	 * NullPointerException.
	 */
	private Boolean longestpath;
	private Boolean isrequire;
	private String billid;
	private String billentryid;
	/**
	 * All Date fields start null and are stored by reference, so a later change made to a passed
	 * Date shows here.
	 */
	private Date promiseDate;
	private Date planBeginDate;
	private Date planFinishDate;
	private Date canUseDate;
	private Date orderDate;
	private Date demanddate;
	private Date supplydate;
	private String qtyType;
	private BigDecimal qtyNumerator = BigDecimal.ZERO;
	/**
	 * Also starts at zero; BigDecimal division by an unset denominator throws ArithmeticException,
	 * so it must be set before it is used as a divisor.
	 */
	private BigDecimal qtyDenominator = BigDecimal.ZERO;
	private BigDecimal dynamicScrapRatio = BigDecimal.ZERO;
	private BigDecimal fixScrap = BigDecimal.ZERO;
	private String wastaGerateFormula;
	/**
	 * Created empty per instance with no setter, and getSupplyMap returns this same map for
	 * callers to fill.
	 */
	private Map<String, Object> supplyMap = new HashMap<>();
	private BigDecimal calQty = BigDecimal.ZERO;
	private String supplybillf7;
	private String demandbillf7;
	private Long supplyorg;
	private Long requireorg;
	private String parentbomid;
	private String bomid;
	/**
	 * Held as a String, unlike the int level in the tree node class.
	 */
	private String llc;
	/**
	 * Boxed Integer, so it stays null until set.
	 */
	private Integer leadTime;

	public SimulationEntity(Long material, String reqsourcebillno) {
		this.material = material;
		this.reqsourcebillno = reqsourcebillno;
	}

	public Long getMaterial() {
		return material;
	}

	public String getReqsourcebillno() {
		return reqsourcebillno;
	}

	public String getMaterialattr() {
		return materialattr;
	}

	public void setMaterialattr(String materialattr) {
		this.materialattr = materialattr;
	}

	public boolean isException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillentryseq() {
		return billentryseq;
	}

	public void setBillentryseq(String billentryseq) {
		this.billentryseq = billentryseq;
	}

	public Long getDemandauxpty() {
		return demandauxpty;
	}

	public void setDemandauxpty(Long demandauxpty) {
		this.demandauxpty = demandauxpty;
	}

	public Long getConfiguredcode() {
		return configuredcode;
	}

	public void setConfiguredcode(Long configuredcode) {
		this.configuredcode = configuredcode;
	}

	public Long getTracknumber() {
		return tracknumber;
	}

	public void setTracknumber(Long tracknumber) {
		this.tracknumber = tracknumber;
	}

	public BigDecimal getDemandqty() {
		return demandqty;
	}

	public void setDemandqty(BigDecimal demandqty) {
		this.demandqty = demandqty;
	}

	public BigDecimal getSupplyqty() {
		return supplyqty;
	}

	public void setSupplyqty(BigDecimal supplyqty) {
		this.supplyqty = supplyqty;
	}

	public Boolean getLongestpath() {
		return longestpath;
	}

	public void setLongestpath(Boolean longestpath) {
		this.longestpath = longestpath;
	}

	public Boolean getIsrequire() {
		return isrequire;
	}

	public void setIsrequire(Boolean isrequire) {
		this.isrequire = isrequire;
	}

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public String getBillentryid() {
		return billentryid;
	}

	public void setBillentryid(String billentryid) {
		this.billentryid = billentryid;
	}

	public Date getPromiseDate() {
		return promiseDate;
	}

	public void setPromiseDate(Date promiseDate) {
		this.promiseDate = promiseDate;
	}

	public Date getPlanBeginDate() {
		return planBeginDate;
	}

	public void setPlanBeginDate(Date planBeginDate) {
		this.planBeginDate = planBeginDate;
	}

	public Date getPlanFinishDate() {
		return planFinishDate;
	}

	public void setPlanFinishDate(Date planFinishDate) {
		this.planFinishDate = planFinishDate;
	}

	public void setCanUseDate(Date canUseDate) {
		this.canUseDate = canUseDate;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public Date getDemanddate() {
		return demanddate;
	}

	public void setDemanddate(Date demanddate) {
		this.demanddate = demanddate;
	}

	public Date getSupplydate() {
		return supplydate;
	}

	public void setSupplydate(Date supplydate) {
		this.supplydate = supplydate;
	}

	public String getQtyType() {
		return qtyType;
	}

	public void setQtyType(String qtyType) {
		this.qtyType = qtyType;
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

	public Map<String, Object> getSupplyMap() {
		return supplyMap;
	}

	public BigDecimal getCalQty() {
		return calQty;
	}

	public void setCalQty(BigDecimal calQty) {
		this.calQty = calQty;
	}

	public String getSupplybillf7() {
		return supplybillf7;
	}

	public void setSupplybillf7(String supplybillf7) {
		this.supplybillf7 = supplybillf7;
	}

	public void setDemandbillf7(String demandbillf7) {
		this.demandbillf7 = demandbillf7;
	}

	public Long getSupplyorg() {
		return supplyorg;
	}

	public void setSupplyorg(Long supplyorg) {
		this.supplyorg = supplyorg;
	}

	public Long getRequireorg() {
		return requireorg;
	}

	public void setRequireorg(Long requireorg) {
		this.requireorg = requireorg;
	}

	public String getParentbomid() {
		return parentbomid;
	}

	public void setParentbomid(String parentbomid) {
		this.parentbomid = parentbomid;
	}

	public String getBomid() {
		return bomid;
	}

	public void setBomid(String bomid) {
		this.bomid = bomid;
	}

	public String getLlc() {
		return llc;
	}

	public void setLlc(String llc) {
		this.llc = llc;
	}

	public Integer getLeadTime() {
		return leadTime;
	}

	public void setLeadTime(Integer leadTime) {
		this.leadTime = leadTime;
	}
}
