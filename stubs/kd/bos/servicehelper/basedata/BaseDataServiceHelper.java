// Stand-in for the Kingdee Cosmic platform (kd.bos): base data helpers (unit conversion rates of bd_measureunitconv); the stand-in keeps no base data cache.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Drops the cached copies of a saved object: nothing to drop in the stand-in. */
    public static void clearCache(DynamicObject obj) {
    }

    /** Refreshes the orgs' use range of the base data: the stand-in shares all base data. */
    public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
    }

    /** The conversion (int "numerator", "denominator") from srcUnit to desUnit: the material's own, else the general one (material 0); null when none. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObjectCollection rows = EntityStore.query("bd_measureunitconv", "material, numerator, denominator",
                new QFilter[] { new QFilter("material", "in", new Long[] { materialId, 0L }), new QFilter("srcunit", "=", srcUnitId),
                        new QFilter("desunit", "=", desUnitId) }, "material desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The filter of the base data the org may use: the stand-in shares all base data with every org. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "!=", 0L);
    }
}
