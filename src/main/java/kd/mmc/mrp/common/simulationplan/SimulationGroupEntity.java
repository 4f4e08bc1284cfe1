/*
 * Holds one group's key fields (material, material attribute, demand auxiliary property,
 * configured code, track number) together with running quantity totals, as a serializable bean.
 * Every quantity starts at BigDecimal.ZERO rather than null, so a caller can add to it straight
 * away without a null check. The two collections start empty and have getters but no setters, so
 * callers fill them through the returned references. Because it is Serializable, an instance can
 * go through Java serialization, such as the Base64 string form that SerializableUtils produces.
 */
package kd.mmc.mrp.common.simulationplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;

public class SimulationGroupEntity implements Serializable {

	/**
	 * A fixed serial version means a stored form still deserializes after compatible field
	 * changes; a computed version would change with them and reject it.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The key fields have no default and stay null until a setter is called.
	 */
	private Long material;
	private String materialattr;
	private Long demandauxpty;
	private Long configuredcode;
	private Long tracknumber;
	/**
	 * TreeSet keeps the suggestions unique and in natural string order, whatever order they are
	 * added in; with natural ordering, adding null throws NullPointerException.
	 */
	private Set<String> adjustsuggest = new TreeSet<>();
	/**
	 * HashSet keeps each id once, so adding the same id twice still counts once, and the set's
	 * size is a count of distinct ids.
	 */
	private Set<Long> g_billcount = new HashSet<>();
	/**
	 * Each setter stores its argument as given, so passing null replaces the zero start value, and
	 * later BigDecimal arithmetic on that field would throw.
	 */
	private BigDecimal g_replacedqty = BigDecimal.ZERO;
	private BigDecimal g_replaceqty = BigDecimal.ZERO;
	private BigDecimal g_safetyqty = BigDecimal.ZERO;
	private BigDecimal g_demandqty = BigDecimal.ZERO;
	private BigDecimal g_dependentqty = BigDecimal.ZERO;
	private BigDecimal g_invqty = BigDecimal.ZERO;
	private BigDecimal g_canuseqty = BigDecimal.ZERO;
	private BigDecimal g_currentqty = BigDecimal.ZERO;
	private BigDecimal g_planqty = BigDecimal.ZERO;
	private BigDecimal g_plancurrentqty = BigDecimal.ZERO;
	private BigDecimal g_allqty = BigDecimal.ZERO;
	private BigDecimal g_waycanqty = BigDecimal.ZERO;
	private BigDecimal g_waycurrentqty = BigDecimal.ZERO;

	/**
	 * Leaves every field at its declared default: key fields null, quantities zero, collections
	 * empty.
	 */
	public SimulationGroupEntity() {
	}

	public Long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public String getMaterialattr() {
		return materialattr;
	}

	public void setMaterialattr(String materialattr) {
		this.materialattr = materialattr;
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

	/**
	 * Returns the live set, not a copy, so anything added to the result changes this entity.
	 */
	public Set<String> getAdjustsuggest() {
		return adjustsuggest;
	}

	/**
	 * Returns the live set; callers add ids to it directly, because no setter exists.
	 */
	public Set<Long> getG_billcount() {
		return g_billcount;
	}

	public BigDecimal getG_replacedqty() {
		return g_replacedqty;
	}

	public void setG_replacedqty(BigDecimal g_replacedqty) {
		this.g_replacedqty = g_replacedqty;
	}

	public BigDecimal getG_replaceqty() {
		return g_replaceqty;
	}

	public void setG_replaceqty(BigDecimal g_replaceqty) {
		this.g_replaceqty = g_replaceqty;
	}

	public BigDecimal getG_safetyqty() {
		return g_safetyqty;
	}

	public void setG_safetyqty(BigDecimal g_safetyqty) {
		this.g_safetyqty = g_safetyqty;
	}

	public BigDecimal getG_demandqty() {
		return g_demandqty;
	}

	public void setG_demandqty(BigDecimal g_demandqty) {
		this.g_demandqty = g_demandqty;
	}

	public BigDecimal getG_dependentqty() {
		return g_dependentqty;
	}

	public void setG_dependentqty(BigDecimal g_dependentqty) {
		this.g_dependentqty = g_dependentqty;
	}

	public BigDecimal getG_invqty() {
		return g_invqty;
	}

	public void setG_invqty(BigDecimal g_invqty) {
		this.g_invqty = g_invqty;
	}

	public BigDecimal getG_canuseqty() {
		return g_canuseqty;
	}

	public void setG_canuseqty(BigDecimal g_canuseqty) {
		this.g_canuseqty = g_canuseqty;
	}

	public BigDecimal getG_currentqty() {
		return g_currentqty;
	}

	public void setG_currentqty(BigDecimal g_currentqty) {
		this.g_currentqty = g_currentqty;
	}

	public BigDecimal getG_planqty() {
		return g_planqty;
	}

	public void setG_planqty(BigDecimal g_planqty) {
		this.g_planqty = g_planqty;
	}

	public BigDecimal getG_plancurrentqty() {
		return g_plancurrentqty;
	}

	public void setG_plancurrentqty(BigDecimal g_plancurrentqty) {
		this.g_plancurrentqty = g_plancurrentqty;
	}

	public BigDecimal getG_allqty() {
		return g_allqty;
	}

	public void setG_allqty(BigDecimal g_allqty) {
		this.g_allqty = g_allqty;
	}

	public BigDecimal getG_waycanqty() {
		return g_waycanqty;
	}

	public void setG_waycanqty(BigDecimal g_waycanqty) {
		this.g_waycanqty = g_waycanqty;
	}

	public BigDecimal getG_waycurrentqty() {
		return g_waycurrentqty;
	}

	public void setG_waycurrentqty(BigDecimal g_waycurrentqty) {
		this.g_waycurrentqty = g_waycurrentqty;
	}
}
