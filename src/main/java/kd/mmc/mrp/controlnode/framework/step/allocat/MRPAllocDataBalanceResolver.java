/*
 * Handles the data-balance event for one material. It restores that material's require and supply
 * rows from the MRP cache, and runs the balance on a cloned provider only when both sets hold
 * rows. Before balancing, it copies the production org into the supply org, loads material
 * extension props and merges requirement orgs. It then reorders the requirements: rows with
 * allocation source "0" come first, and the rest follow by date with a falling priority.
 * Afterwards it saves allocation issues, adds their count to the shared "allocationplans" cache
 * entry and caches the calculation details under the event id.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPReqOrgMergeRule;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPAllocDataBalanceResolver implements IEventResolver
{

    /**
     * Holds the clone made in exe, so after a run it refers to the copy the balance worked on, not
     * to the provider passed to execute.
     */
    protected IMRPEnvProvider ctx;
    
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider actx) {
        // setup restores cached rows into actx, and the balance is skipped when either the require
        // or the supply data is empty for this material.
        if(setup(event, actx))
            exe(event, actx);
    }
    
    private void exe(MRPEvent event, IMRPEnvProvider actx) {
        // Every later step works on the clone, which already carries the rows that setup restored
        // into actx.
        ctx = MRPUtil.clone(actx);
        // The supply org must be filled from the production org before the org merge rule and the
        // balance step read it.
        fillSupOrgByReqOrg(ctx);
        fillSupWareByReqWare(ctx);
        ctx.loadSupplyMaterialExtProps();
        ctx.loadRequireMaterialExtProps();
        new MRPReqOrgMergeRule(ctx).execute();
        // Reordering runs after the merge, so the balance step consumes the rebuilt requirement
        // table with its new priorities.
        this.orderByDateExcludeStage(ctx);
        this.executeBalanceStep(ctx);
        // Process data is saved before the details, and saveProcessDatas finishes the balance
        // details once its save returns.
        saveData(ctx);
        saveDetails(ctx, event);
    }
    
    private void saveData(IMRPEnvProvider ctx) {
        // The count is shared across the events for different materials, and a blank entry starts
        // it at 0. For example, a cached "5" plus 3 saved now stores 8, which
        // MRPMAllocSaveProcessDatas later reads.
        String countstr = MRPCacheManager.getInst().getData(ctx, "allocationplans");
        int count = 0;
        if(!StringUtils.isBlank(countstr)) {
            count = JSON.parseObject(countstr, Integer.class);
        }
        count += this.saveProcessDatas(ctx);
        MRPCacheManager.getInst().putData(ctx, "allocationplans", JSON.toJSONString(count));
    }
    
    /**
     * Saves issues built from the mappings the balance has not yet visited and returns how many
     * were saved; finish is called only after save returns.
     */
    protected int saveProcessDatas(IMRPEnvProvider ctx) {
        AllocIssueSave save = new AllocIssueSave(ctx, true);
        save.addMappings(ctx.calcBalanceDetails().getUnVisitedMappings());
        int count = save.save();
        ctx.calcBalanceDetails().finish();
        return count;
    }
    
    
    /**
     * Writes the balance details for this event's material to the cache, keyed by the event id,
     * and always returns 0. The material id param must be set on the event.
     */
    protected int saveDetails(IMRPEnvProvider ctx, MRPEvent event) {
        String materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        String eventid = event.getEventId();
        AllocSaveDetailsToCache sdc = new AllocSaveDetailsToCache();
        sdc.saveDetails(ctx, materialId, eventid);
        
        return 0;
    }
    
    /**
     * Rebuilds the requirement table: rows whose allocation source is "0" come first in their grid
     * order, then the others sorted by ascending date. Rows with a quantity of zero or below are
     * dropped, and an empty grid leaves the table cleared.
     */
    private void orderByDateExcludeStage(IMRPEnvProvider ctx) {
        RequirementDataTable reqData = ctx.requireDatas();
        Map<String, Integer> colIdx = reqData.getColIdx();
        GridData.Grid datas = reqData.getSrcDatas().getDatas();
        List<RowData> requires = new ArrayList<>(reqData.size());
        if(!datas.isEmpty()) {
            // Column indexes are looked up by name, so each of these four columns must exist in
            // colIdx.
            int qtyi = reqData.getColIdx().get(DefaultField.RequireField.QTY.getName());
            int datei = reqData.getColIdx().get(DefaultField.RequireField.DATE.getName());
            int allocsrci = reqData.getColIdx().get("ENTRYENTITY.ALLOCSRC");
            int priorityi = reqData.getColIdx().get(DefaultField.RequireField.__PRIORITY_LEVEL__.getName());
            List<Object[]> list = new ArrayList<>();
            List<Object[]> swlist = new ArrayList<>();
            for(int i = 0; i < datas.size(); i++) {
                Object[] data = datas.get(i);
                Object date = data[datei];
                // Qty is cast to BigDecimal and must be non-null, and only positive quantities are
                // kept. Each kept entry pairs the row's date with its row index.
                if(((BigDecimal)data[qtyi]).compareTo(BigDecimal.ZERO) > 0)
                    if("0".equals(data[allocsrci]))
                        swlist.add(new Object[] {date, i});
                    else
                        list.add(new Object[] {date, i});
            }
            if(!swlist.isEmpty()) {
                for(Object[] o : swlist) {
                    int idex = (int)o[1];
                    RowData rd = new RequireRowData(ctx.requireDatas().getSrcDatas(), idex, colIdx, datas.get(idex));
                    requires.add(rd);
                }
            }
            if(!list.isEmpty()) {
                list.sort((o1, o2) -> {
                    // Dates are compared as long values, giving ascending order, and equal dates
                    // keep their relative order because List.sort is stable.
                    long x = (long)o1[0] - (long)o2[0];
                    if(x > 0L) return 1;
                    if(x < 0L) return -1;
                    return 0;
                });
                for(int i = 0; i < list.size(); i++) {
                    Object[] o = list.get(i);
                    int idex = (int)o[1];
                    // Priority drops by one per position: the earliest dated row gets 98, the next
                    // 97, and so on. Rows taken from swlist keep their existing priority.
                    datas.get(idex)[priorityi] = 98 - i;
                    RowData rd = new RequireRowData(ctx.requireDatas().getSrcDatas(), idex, colIdx, datas.get(idex));
                    requires.add(rd);
                }
            }
        }
        // The table is cleared only after every RowData has been built from the grid rows, and it
        // is then refilled in the new order.
        reqData.clear();
        reqData.fill(requires.toArray(new RowData[0]));
    }
    
    /**
     * Clears the balance details and the require data, then restores each cached require table for
     * the material. The material key lists data keys, and each key splits into two parts that
     * address a sub-entry under "require-" plus the material id. Supply is restored the same way
     * with the false flag, and the method returns true only when both tables hold rows.
     */
    private boolean setup(MRPEvent event, IMRPEnvProvider ctx) {
        ctx.calcBalanceDetails().clear();
        ctx.requireDatas().clear();
        String materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        String val = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getMaterialKey4Require(ctx.getMRPContextId(), materialId));
        // A missing cache entry gives null here, so no require tables are restored and setup
        // returns false.
        List<String> dataKeys = JSON.parseArray(val, String.class);
        if(dataKeys != null)
            for(String dataKey : dataKeys) {
                String[] splits = MRPRuntimeConsts.splitDataKey(dataKey);
                String json = MRPCacheManager.getInst().getSubData(ctx, "require-" + materialId, MRPRuntimeConsts.getDataKey(splits[0], splits[1], ""));
                List<Object[]> datas = JSON.parseArray(json, Object[].class);
                ctx.restoreTableDatas(splits[0], splits[1], materialId, datas, true);
            }
        ctx.supplyDatas().clear();
        val = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getMaterialKey4Supply(ctx.getMRPContextId(), materialId));
        dataKeys = JSON.parseArray(val, String.class);
        if(dataKeys != null)
            for(String dataKey : dataKeys) {
                String[] splits = MRPRuntimeConsts.splitDataKey(dataKey);
                String json = MRPCacheManager.getInst().getSubData(ctx, "supply-" + materialId, MRPRuntimeConsts.getDataKey(splits[0], splits[1], ""));
                List<Object[]> datas = JSON.parseArray(json, Object[].class);
                ctx.restoreTableDatas(splits[0], splits[1], materialId, datas, false);
            }
        return ctx.requireDatas().size() != 0 && ctx.supplyDatas().size() != 0;
    }
    
    protected MRPDataBalanceResult executeBalanceStep(IMRPEnvProvider ctx) {
        return (MRPDataBalanceResult)new MRPMDataBalanceStep(ctx).execute();
    }
    
    private void fillSupOrgByReqOrg(IMRPEnvProvider ctx) {
        for(int i = 0; i < ctx.requireDatas().size(); i++) {
            RequireRowData row = ctx.requireDatas().fetchRow(i);
            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        }
    }
    
    /**
     * Called after the supply org is filled and before the extension props load, so an override
     * sees the updated org values.
     */
    protected void fillSupWareByReqWare(IMRPEnvProvider ctx) {
        // 默认不处理，子类可重写本方法。
    }

}
