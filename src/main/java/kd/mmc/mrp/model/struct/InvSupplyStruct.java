/*
 * Holds one supply org's warehouse list; the getter returns the live list, which callers fill
 * directly.
 */
package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个供应组织的库存供应：供货的仓库
 */
public class InvSupplyStruct {

    private final List<InvWareHouseStruct> invWareHouses = new ArrayList<>();

    public List<InvWareHouseStruct> getInvWareHouses() {
        return invWareHouses;
    }
}
