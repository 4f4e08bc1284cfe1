/*
 * Serves as a hash key for grouping purchase forecasts: it is built with the flag, given its
 * dimensions by setters, then used in hash-based collections. Unset long fields stay 0, so two
 * keys without a supplier match.
 */
package kd.mmc.mrp.model.struct;

import java.util.Objects;

/**
 * 采购预测的汇总维度：辅助属性、组织、采购组织，按供应商汇总时加供应商
 */
public class PurForecastSumKey {

    private final boolean isSumOnlyByMaterial;
    private Long aux;
    private long org;
    private long purOrg;
    private long supplier;

    public PurForecastSumKey(boolean isSumOnlyByMaterial) {
        this.isSumOnlyByMaterial = isSumOnlyByMaterial;
    }

    public Long getAux() {
        return aux;
    }

    public void setAux(Long aux) {
        this.aux = aux;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getPurOrg() {
        return purOrg;
    }

    public void setPurOrg(long purOrg) {
        this.purOrg = purOrg;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PurForecastSumKey)) {
            return false;
        }
        PurForecastSumKey other = (PurForecastSumKey)o;
        // aux is compared with Objects.equals, so two null aux values match; keys built with
        // different flag values never match, even with equal dimensions.
        return isSumOnlyByMaterial == other.isSumOnlyByMaterial && org == other.org && purOrg == other.purOrg
            && supplier == other.supplier && Objects.equals(aux, other.aux);
    }

    @Override
    public int hashCode() {
        // The hash uses mutable fields, so changing a key through a setter after storing it in a
        // HashMap or HashSet makes lookups miss it.
        return Objects.hash(isSumOnlyByMaterial, aux, org, purOrg, supplier);
    }
}
