// Stand-in for the maker's MRP SDK (kd.sdk.mmc.mrp): the extension point that may change the loaded BOM table; no extension is registered here.
package kd.sdk.mmc.mrp.extpoint;

import kd.mmc.mrp.model.table.res.BOMStructDataTable;

public interface IMRPInitBomDataPlugin {

    void updateBomData(BOMStructDataTable table);
}
