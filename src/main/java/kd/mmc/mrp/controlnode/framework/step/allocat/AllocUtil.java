/*
 * Converts between measurement units of a material and finds the cost accounting org of a
 * production org, both through platform service helpers.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AllocUtil {

    /**
     * Returns the factor from the source unit to the destination unit. It is 0 when the
     * destination is null or 0, when the material or source is null, or when no usable conversion
     * exists. It is 1 for the same unit. Otherwise it is numerator over denominator at the
     * destination unit's precision.
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long srcUnitId, Long desUnitId) {
        final String denominatorKey = "denominator";
        final String numeratorKey = "numerator";
        BigDecimal unitRate;
        if (desUnitId==null||desUnitId==0)
            return BigDecimal.ZERO;
        if (materialId == null || srcUnitId == null) {
            unitRate = new BigDecimal("0");
        } else if (srcUnitId.longValue() == desUnitId.longValue()) {
            unitRate = new BigDecimal("1");
        } else {
            DynamicObject measureUnits = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, "bd_measureunits");
            String precisionAccount = measureUnits.getString("precisionaccount");
            int type = BigDecimal.ROUND_HALF_UP;
            // precisionaccount picks the rounding: "1" half up, "2" down, "3" up. Any other value
            // keeps half up.
            switch (precisionAccount) {
                case "1":
                    type = BigDecimal.ROUND_HALF_UP;
                    break;
                case "2":
                    type = BigDecimal.ROUND_DOWN;
                    break;
                case "3":
                    type = BigDecimal.ROUND_UP;
            }
            try {
                DynamicObject unitConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                if (unitConv == null || unitConv.getInt(denominatorKey)==0) {
                    unitRate = null;
                } else {
                    // Example: numerator 1, denominator 3, precision 2 and round down give 0.33.
                    unitRate = new BigDecimal(unitConv.getInt(numeratorKey)).divide(new BigDecimal(unitConv.getInt(denominatorKey)), measureUnits.getInt("precision"), type);
                }
            } catch (Exception e) {
                // Any failure in the conversion lookup or the division becomes a business
                // exception that carries only a localized message.
                throw new KDBizException(ResManager.loadKDString("获取单位换算关系异常，请联系管理员。", "AllocUtil_0",
                    "mmc-mrp-mservice-controlnode", new Object[0]));
            }
        }
        if (unitRate == null) {
            unitRate = new BigDecimal("0");
        }
        return unitRate;
    }

    /**
     * 通过生产组织,获得成本核算组织
     * @param produceOrg 生产组织
     * @return 成本核算组织
     */
    static Long getAccountOrgByProduceOrg(long produceOrg) {
        // Takes the first org returned for this production org, or null when none is returned.
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", produceOrg, "10");
        return fromOrgs.isEmpty() ? null : fromOrgs.get(0);
    }
}
