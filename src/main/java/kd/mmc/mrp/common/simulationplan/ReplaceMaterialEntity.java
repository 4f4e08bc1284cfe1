/*
 * Serializable holder of two live collections, a string-to-quantity map and a sorted string set,
 * each created empty per instance.
 */
package kd.mmc.mrp.common.simulationplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;

public class ReplaceMaterialEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<String, BigDecimal> replaceMap = new HashMap<>();
	/**
	 * A TreeSet keeps strings in natural order without duplicates, and adding null throws
	 * NullPointerException.
	 */
	private Set<String> replacecSet = new TreeSet<>();

	public ReplaceMaterialEntity() {
	}

	public Map<String, BigDecimal> getReplaceMap() {
		return replaceMap;
	}

	public Set<String> getReplacecSet() {
		return replacecSet;
	}
}
