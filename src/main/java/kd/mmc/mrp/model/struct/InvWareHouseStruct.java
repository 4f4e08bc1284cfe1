/*
 * Immutable record of one warehouse, an optional location and a priority, set by the constructor
 * and read through getters; the constructor does no checks, so a null location or priority reaches
 * callers as it is.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/**
 * 供货的仓库、仓位（为空时不限）及其优先级（数值大的在先，99 及以上不供货）
 */
public class InvWareHouseStruct {

    private final String warehouseId;
    private final String locationId;
    private final BigDecimal priority;

    public InvWareHouseStruct(String warehouseId, String locationId, BigDecimal priority) {
        this.warehouseId = warehouseId;
        this.locationId = locationId;
        this.priority = priority;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public String getLocationId() {
        return locationId;
    }

    public BigDecimal getPriority() {
        return priority;
    }
}
