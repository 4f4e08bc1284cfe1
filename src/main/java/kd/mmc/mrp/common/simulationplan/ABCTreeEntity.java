/*
 * Serializable tree node of a material and level value, both fixed at construction, with
 * changeable bom ids, a child list of organisation-and-detail entries, and a flag.
 */
package kd.mmc.mrp.common.simulationplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;

public class ABCTreeEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private int llc;
	private Long materialId;
	private String bomid;
	/**
	 * Both bom ids are stored as strings; a node can be linked under a parent by setting
	 * parentbomid to the parent's bomid.
	 */
	private String parentbomid;
	/**
	 * Starts empty and is returned live by getList, so entries are added through the getter; there
	 * is no setter.
	 */
	private List<ABCOrgAndDetailEntity> list = new ArrayList<>();
	/**
	 * Primitive, so isExistABC is false until set.
	 */
	private boolean existABC;

	public ABCTreeEntity(int llc, Long materialId, String parentbomid, String bomid) {
		this.llc = llc;
		this.materialId = materialId;
		this.parentbomid = parentbomid;
		this.bomid = bomid;
	}

	public int getLlc() {
		return llc;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public String getBomid() {
		return bomid;
	}

	public void setBomid(String bomid) {
		this.bomid = bomid;
	}

	public String getParentbomid() {
		return parentbomid;
	}

	public void setParentbomid(String parentbomid) {
		this.parentbomid = parentbomid;
	}

	public List<ABCOrgAndDetailEntity> getList() {
		return list;
	}

	public boolean isExistABC() {
		return existABC;
	}

	public void setExistABC(boolean existABC) {
		this.existABC = existABC;
	}
}
