/*
 * Serializable pair of organisation id and detail id, both fixed at construction, plus a settable
 * flag.
 */
package kd.mmc.mrp.common.simulationplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;

public class ABCOrgAndDetailEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long orgId;
	private Long detailId;
	/**
	 * Primitive boolean, so isABC reports false until setABC is called.
	 */
	private boolean abc;

	public ABCOrgAndDetailEntity(Long orgId, Long detailId) {
		this.orgId = orgId;
		this.detailId = detailId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getDetailId() {
		return detailId;
	}

	public boolean isABC() {
		return abc;
	}

	public void setABC(boolean abc) {
		this.abc = abc;
	}
}
