/*
 * Runs a net-demand pass over the requirement, supply and BOM tables held by the planning
 * environment: requirements are walked in priority or date order and supplies are consumed, so
 * each demand can be traced to what fills it. innerExecute drives the run. It restores cached
 * per-material rows, releases reserves and trims the material set. It then runs three passes in
 * order: independent demand, rows flagged __IS_CALC_REQUIRE__, and a related pass over what the
 * first pass left. The passes share allUsedSupplys, fullsetTypes, cpsDates, existKeyPartMap and
 * the reserve and shortage lists through instance fields, and createRSMappings finally turns the
 * recorded consumption into detail rows and reserve records.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSRequireStatNode;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSSupplyStatNode;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * Holds per-run state. Maps and lists such as fullsetTypes, cpsDates, reserveList and
 * shortageDetails are created only when the object is built, so a second innerExecute on the same
 * instance would add to the contents left by the first.
 */
public class CalcNetDemand extends AbstractMRPStep {

    /**
     * Divisor used by searchMaxCompleteQty to take the midpoint of its min and max bounds.
     */
    private static final BigDecimal TWO = new BigDecimal(2);

    /**
     * Table references copied from ctx at the start of innerExecute; every method below reads
     * them, so none may run before innerExecute has set them.
     */
    protected BOMStructDataTable bomTbl;

    protected RequirementDataTable requireTbl;

    protected SupplymentDataTable supplyTbl;

    /**
     * BOM lookups shared with every CPSRequireStatNode created in this run; innerExecute replaces
     * both caches with fresh maps at the start of each run.
     */
    protected Map<String, Integer> bomCache;

    /**
     * BOM child row indexes keyed by BOM id string, passed to DataMatchUtils.findBOMChildren and
     * to the stat nodes so repeated expansions of one BOM can reuse earlier lookups.
     */
    protected Map<String, List<Integer>> bomChildrenCache;

    /**
     * Supply consumption nodes keyed by supply row index. Virtual supplies created here (received
     * quantities, rows booked without a key part) are registered directly, the stat nodes receive
     * the map as their used-supply map, and createRSMappings later walks every entry to emit
     * detail rows.
     */
    protected Map<Integer, CPSSupplyStatNode> allUsedSupplys = new HashMap(100);

    /**
     * Per topRowIdx_supplyRowIdx key, whether the search in searchMaxCompleteQty ended on a
     * full-set path; setFullSetStatus reads it to pick the status and the handle flag.
     */
    private Map<String, Boolean> fullsetTypes = new HashMap();
    /**
     * CPS date recorded by searchMaxCompleteQty under the same key as fullsetTypes; it becomes
     * editdate for detail rows built with that key.
     */
    private Map<String, Long> cpsDates = new HashMap();

    private static Log logger = LogFactory.getLog(CalcNetDemand.class);

    /**
     * Shortage rows waiting to be written; addRequireShortage flushes them once they exceed the
     * detail batch size and innerExecute writes any remainder at the end.
     */
    List<Map<String, Object>> shortageDetails = new ArrayList();

    /**
     * Reserve rows gathered while building detail rows and shortages; createRSMappings reduces
     * them by reserveMap and writes what is left as reserve records.
     */
    List<Map<String, Object>> reserveList = new ArrayList();

    /**
     * Quantity already reserved, keyed billId_billEntryId_balId_balEntryId, loaded by
     * releaseReserve from the reserve records that remain after release.
     */
    Map<String, BigDecimal> reserveMap = new HashMap();

    /**
     * Inclusive date window for requirements, set only when both custom parameters are present;
     * while either stays null the date filter is skipped.
     */
    private Long beginDate;
    private Long endDate;

    public CalcNetDemand(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * Running total of the counts returned by CPSUtil.batchExecuteSql for shortage writes,
     * published as the shortageCount custom parameter at the end of the run.
     */
    private int shortageCount = 0;

    /**
     * Key-part flags shared with the stat nodes and CalcShortage, serialized into the
     * cps_existkeypart custom parameter after all passes.
     */
    private Map<Integer, Boolean> existKeyPartMap = new HashMap();

    @Override
    protected void innerExecute() {
        // The handle is held for the whole calculation and is closed by try-with-resources even
        // when a pass throws.
        try (TXHandle h = TX.notSupported("CalcNetDemand.execute")) {
            // Caches are rebuilt before the tables are read, so a run starts with no BOM lookups
            // from earlier data.
            bomCache = new HashMap();
            bomChildrenCache = new HashMap();
            bomTbl = ctx.bomDatas();
            requireTbl = ctx.requireDatas();
            supplyTbl = ctx.supplyDatas();
            // Restoring must come first: it hands cached requirement and supply rows to
            // ctx.restoreTableDatas and returns material id to row count, which reduceMaterial
            // trims further down.
            Map<String, Integer> materials = restoreDatas();
            // Reserve release runs after the rows are restored, because it scans requirement rows
            // and fills reserveMap, which createRSMappings needs when reserve records are written.
            releaseReserve();

            long start = System.currentTimeMillis();

            lr.createSubStepLog(1, ResManager.loadKDString("", "CalcNetDemand_6", "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);
            // Inventory balances and warehouse organizations are cached in bulk before any
            // matching reads them row by row.
            batchLoadInventory();

            //缩减物料集合
            reduceMaterial(materials);

            // Extended material properties and flex values are loaded only after reduceMaterial
            // has narrowed the enabled material set.
            ctx.loadRequireMaterialExtProps();
            ctx.loadSupplyMaterialExtProps();
            ctx.getFlexDataTable().loadFlexValues();

            // Quantities per supply organization are computed before priorities are set and before
            // any requirement is matched.
            new MRPCalQty4SupplyOrgStep(ctx).execute();

            // 初始化需求优先级
            executeRequirePriorityStep();

            // 获取可用于计算的需求
            List<Integer> requireIndexs = getRequireIndexs(ctx);
            // Elapsed time is logged in minutes: milliseconds divided by 1000 and then by 60, so
            // 90000 ms gives 1.5.
            double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
            lr.updateSubStepLog(1, "entryoperatmin", time);

            start = System.currentTimeMillis();

            // keyBuffer is one StringBuilder reused by every stat node of all three passes.
            // details collects the detail rows that createRSMappings writes and is presized to the
            // requirement count.
            StringBuilder keyBuffer = new StringBuilder();
            // 装载分流数据数据
            List<Map<String, Object>> details = new ArrayList(requireTbl.size());
            lr.createSubStepLog(2, ResManager.loadKDString("", "CalcNetDemand_4", "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);

            //计算非齐套物料
            calcIndependentRequire(1, allUsedSupplys, details, requireIndexs, keyBuffer);

            lr.updateSubStepLog(2, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0])
                    , requireIndexs.size(), 0));
            lr.saveStepLog(false);

            // orderIdx gathers rows flagged __IS_CALC_REQUIRE__ for the second pass; unlike
            // getRequireIndexs, it applies no quantity, source-supply or date filter.
            List<Integer> orderIdx = new ArrayList();

            PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
            ColumnDatas plCol;
            Iterator<Comparable<?>> iter;
            // With dynamic priority the priority column is walked from the highest value down;
            // otherwise rows are walked by ascending date and sortRequire reorders them
            // afterwards.
            if (PriorityLevelApplyType.DYNAMIC == plat) {
                plCol = requireTbl.getCol(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
                iter = plCol.descendingIterator();
            } else {
                plCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
                iter = plCol.ascendingIterator();
            }
            String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
            // Select-bill mode is on when the cached count parses to a positive integer; a missing
            // entry means no selection.
            boolean isSelectBillPlan = json != null && Integer.parseInt(json) > 0;
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");//  获取选择的单据
            // Selected bills are keyed by billId followed directly by billEntryId, the same shape
            // as the id built from each requirement row below; missing ids convert to 0.
            Set ids = new HashSet(selectBills.size());//所有选择的单据id
            if (isSelectBillPlan) {
                for (Map.Entry<String, String> x : selectBills.entrySet()) {
                    List<Object[]> list = JSON.parseArray(x.getValue(), Object[].class);
                    for (Object[] obj : list) {
                        Long billId = MRPUtil.convert(obj[0], 0L);
                        Long billEntryId = MRPUtil.convert(obj[1], 0L);
                        ids.add(billId + "" + billEntryId);
                    }
                }
            }
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);
                for (Iterator<Integer> iterator = rows.iterator(); iterator.hasNext(); ) {
                    Integer reqRowIdx = iterator.next();
                    RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
                    String id = reqData.get(DefaultField.RequireField.BILLID.getName()) + "" + reqData.get(DefaultField.RequireField.BILLENTRYID.getName());
                    if (isSelectBillPlan) {
                        // In select-bill mode a flagged row counts only if its bill entry was
                        // selected.
                        if (ids.contains(id) && MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName()), Boolean.FALSE)) {
                            orderIdx.add(reqRowIdx);
                        }
                    } else {
                        if (MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName()), Boolean.FALSE)) {
                            orderIdx.add(reqRowIdx);
                        }
                    }
                }
            }

            // Non-dynamic order is rebuilt by sortRequire; dynamic order keeps the descending
            // priority walk.
            if (PriorityLevelApplyType.DYNAMIC != plat) sortRequire(orderIdx);

            ctx.putCustomParams("", JSON.toJSONString(orderIdx, SerializerFeature.DisableCircularReferenceDetect));

            lr.createSubStepLog(3, ResManager.loadKDString("\u9f50\u5957\u8ba1\u7b97-\u5728\u5236\u9700\u6c42", "CalcNetDemand_8", "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);

            // Runs after the independent pass, so it sees the supply consumption and the QTY
            // values that pass left behind.
            calcVirtualRequire(1, allUsedSupplys, details, orderIdx, keyBuffer);

            lr.updateSubStepLog(3, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0])
                    , orderIdx.size(), 0));
            lr.saveStepLog(false);

            ctx.putCustomParams("", JSON.toJSONString(requireIndexs, SerializerFeature.DisableCircularReferenceDetect));

            lr.createSubStepLog(4, ResManager.loadKDString("", "CalcNetDemand_12", "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);
            // Runs over the same indexes as the first pass, and acts only on rows whose QTY is
            // still positive after the earlier passes.
            calcRelatedRequire(1, allUsedSupplys, details, requireIndexs, keyBuffer);//齐套计算

            lr.updateSubStepLog(4, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0])
                    , requireIndexs.size(), 0));
            lr.saveStepLog(false);

            // The merged list holds the first-pass indexes followed by the flagged ones; a row
            // present in both lists appears twice.
            requireIndexs.addAll(orderIdx);

            // Both values are stored as JSON with fastjson circular-reference detection off, so
            // repeated objects are written in full rather than as references.
            ctx.putCustomParams("cps_requireindexs", JSON.toJSONString(requireIndexs, SerializerFeature.DisableCircularReferenceDetect));
            ctx.putCustomParams("cps_existkeypart", JSON.toJSONString(existKeyPartMap, SerializerFeature.DisableCircularReferenceDetect));


            // Detail rows are built only after all three passes, since they are read from the
            // finished supply nodes in allUsedSupplys.
            createRSMappings(details);
            // Final flush of shortage rows left below the batch threshold by addRequireShortage.
            if (!shortageDetails.isEmpty()) {
                DynamicObject shortageObj = getShortageObj();
                shortageCount += CPSUtil.batchExecuteSql(shortageDetails, shortageObj.getLong("id"), "mrp_cps_shortage.entryentity", false);
            }

            time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
            lr.updateSubStepLog(2, "entryoperatmin", time);

            ctx.putCustomParams("shortageCount", String.valueOf(shortageCount));
        }
    }

    /**
     * 还原齐套信息
     */
    private Map<String, Integer> restoreDatas() {
        // Low-level-code layers of materials; restoring layer by layer lets the progress log
        // report a running count after each layer.
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();

        Set<String> allReqIds = getAllReqStockMaterials();

        lr.createSubStepLog(0, ResManager.loadKDString("", "CalcNetDemand_0", "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
        lr.saveStepLog(false);
        int count = 0;
        long start = System.currentTimeMillis();
        // Material id to row count from the run's summary store; entries with a zero count are
        // skipped here and removed later by reduceMaterial.
        Map<String, Integer> materials = MRPCacheManager.getDStore(ctx.getMRPContextId()).mapGetAll(MRPRuntimeConsts.getSummarizeKey(ctx.getMRPContextId()));
        for (Set<String> mIds : llc2m) {
            // Null layers are skipped.
            if (mIds == null) continue;
            restoreDatas(mIds, materials);
            // Materials already restored by layer are removed, so the final batch covers only
            // required materials that appear in no layer.
            allReqIds.removeAll(mIds);
            count += mIds.size();
            lr.updateSubStepLog(0, "entrydetailmsg", String.format(ResManager.loadKDString("\u6309\u7167\u7269\u6599\u5df2\u8fd8\u539f\uff1a%1$s\uff0c\u9884\u8ba1\u5269\u4f59\uff1a%2$s\u3002", "CalcNetDemand_3", "mmc-mrp-mservice-controlnode", new Object[0]), count, allReqIds.size()));
            lr.saveStepLog(false);
        }
        if (!allReqIds.isEmpty()) {
            restoreDatas(allReqIds, materials);
            count += allReqIds.size();
            lr.updateSubStepLog(0, "entrydetailmsg", String.format(ResManager.loadKDString("\u6309\u7167\u7269\u6599\u5df2\u8fd8\u539f\uff1a%1$s\uff0c\u9884\u8ba1\u5269\u4f59\uff1a%2$s\u3002", "CalcNetDemand_3", "mmc-mrp-mservice-controlnode", new Object[0]), count, 0));
            lr.saveStepLog(false);
        }

        PlanModel planModel = ctx.getService(PlanModel.class);
        // With no work-in-process supply-to-requirement dimension configured, every supply row's
        // ISONWORK flag is cleared, so later passes treat none of them as in-process.
        if (planModel.getWipSupply2Require().isEmpty()) {
            // 在制维表没有需求维度, 则所有在制都变为虚拟
            SupplymentDataTable supplyDatas = ctx.supplyDatas();
            for (int i = 0; i < supplyDatas.size(); ++i) {
                supplyDatas.updateValue(DefaultField.SupplyField.ISONWORK.getName(), i, false);
            }
        }
        double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
        lr.updateSubStepLog(0, "entryoperatmin", time);
        return materials;

    }

    /**
     * Trims the summary map in place. Zero-count entries are removed, then the key-set view is
     * intersected with the originally enabled materials, which also removes those entries from the
     * map. The enabled set is then cut to the surviving ids and written back to the model and to
     * the cache as JSON. Example: counts {A:3, B:0, C:2}, originally enabled {A, B} and enabled
     * {A, C} leave the map as {A:3} and the enabled set as {A}.
     */
    private void reduceMaterial(Map<String, Integer> materials) {
        Iterator<Map.Entry<String, Integer>> it = materials.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if (entry.getValue() == 0) {
                it.remove();
            }
        }
        Set<String> set = materials.keySet();
        MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
        set.retainAll(mtPlanInfoModel.getOriEnabledMaterialIds());
        Set<String> enabledMaterialIds = mtPlanInfoModel.getEnabledMaterialIds();
        enabledMaterialIds.retainAll(set);

        mtPlanInfoModel.setEnabledMaterialIds(enabledMaterialIds);
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId())
                , JSON.toJSONString(enabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * Collects requirement row indexes for the independent pass. Because it visits every row, it
     * also adds virtual supplies for received quantities and sets dependent unit quantities on
     * child rows. A row is kept when QTY is positive, SUPPLYBILLID is null, __ISONWORK__ is false,
     * its CPSDATE (or DATE when CPSDATE is null) lies in the optional window and, in select-bill
     * mode, its billId+billEntryId was selected. Rows are collected in column order and then
     * sorted by sortRequire unless priority is dynamic.
     */
    private List<Integer> getRequireIndexs(IMRPEnvProvider ctx) {
        PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        RequirementDataTable requireTbl = ctx.requireDatas();
        ColumnDatas plCol;
        Iterator<Comparable<?>> iter;
        if (PriorityLevelApplyType.DYNAMIC == plat) {
            plCol = requireTbl.getCol(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
            iter = plCol.descendingIterator();
        } else {
            plCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
            iter = plCol.ascendingIterator();
        }
        List<Integer> indexs = new ArrayList(16);
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        boolean isSelectBillPlan = json != null && Integer.parseInt(json) > 0;
        // 齐套计算-按日期齐套
        if (ctx.getCustomParams("cps_begin") != null && ctx.getCustomParams("") != null) {
            // Both parameters must be present to set the window; Long.valueOf throws
            // NumberFormatException on non-numeric text.
            beginDate = Long.valueOf(ctx.getCustomParams("cps_begin"));
            endDate = Long.valueOf(ctx.getCustomParams(""));// 按日期齐套
        }
        if (isSelectBillPlan) {
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");//  获取选择的单据
            Set ids = new HashSet(selectBills.size());//所有选择的单据id
            for (Map.Entry<String, String> x : selectBills.entrySet()) {
                List<Object[]> list = JSON.parseArray(x.getValue(), Object[].class);
                for (Object[] obj : list) {
                    Long billId = MRPUtil.convert(obj[0], 0L);
                    Long billEntryId = MRPUtil.convert(obj[1], 0L);
                    ids.add(billId + "" + billEntryId);
                }
            }
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);
                for (Integer idx : rows) {
                    RequireRowData reqData = requireTbl.fetchRow(idx);
                    String id = reqData.get(DefaultField.RequireField.BILLID.getName()) + "" + reqData.get(DefaultField.RequireField.BILLENTRYID.getName());
                    // These two side effects run before the date check, so they apply to every
                    // row, including rows that are then skipped.
                    addOnWorkSupply(reqData);
                    // 更新在库需求
                    updateStockRequire(reqData);

                    BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    Object supplyId = reqData.getValue(DefaultField.RequireField.SUPPLYBILLID.getName());
                    // 可用于计算的需求：需求量大于0，且无指定来源供应
                    boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) > 0;

                    if (beginDate != null && endDate != null) {
                        Long requireDate = 0L;
                        if (reqData.getValue(DefaultField.RequireField.CPSDATE.getName()) != null) {
                            requireDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CPSDATE.getName()), 0L);
                        } else {
                            requireDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                        }
                        // The bounds are inclusive: with a window of 100 to 200, dates 100 and 200
                        // pass while 99 and 201 are skipped.
                        if (beginDate.compareTo(requireDate) > 0 || endDate.compareTo(requireDate) < 0) {
                            continue;
                        }
                    }

                    Boolean isOnWork = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                    if (supplyId == null && isCalc && ids.contains(id) && !isOnWork) {
                        indexs.add(idx);
                    }
                }
            }
        } else {
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);
                for (Integer idx : rows) {
                    RequireRowData reqData = requireTbl.fetchRow(idx);
                    addOnWorkSupply(reqData);
                    // 更新在库需求
                    updateStockRequire(reqData);
                    BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    Object supplyId = reqData.getValue(DefaultField.RequireField.SUPPLYBILLID.getName());
                    // 可用于计算的需求：需求量大于0，且无指定来源供应

                    if (beginDate != null && endDate != null) {
                        Long requireDate = 0L;
                        if (reqData.getValue(DefaultField.RequireField.CPSDATE.getName()) != null) {
                            requireDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CPSDATE.getName()), 0L);
                        } else {
                            requireDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                        }
                        if (beginDate.compareTo(requireDate) > 0 || endDate.compareTo(requireDate) < 0) {
                            continue;
                        }
                    }


                    boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) > 0;
                    Boolean isOnWork = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                    if (supplyId == null && isCalc && !isOnWork) {
                        indexs.add(idx);
                    }
                }
            }
        }
        // 按照：日期、物料、基本单位需求量排序
        if (PriorityLevelApplyType.DYNAMIC != plat) sortRequire(indexs);
        return indexs;
    }

    /**
     * For an in-process requirement, finds the child requirement rows whose SUPPLYBILLID equals
     * this row's BILLENTRYID and the supply row linked to this requirement. When the supply's
     * ORIGINQTY is positive and children exist, each child's __DEPENDENT_UNIT_QTY__ is set. Rows
     * not flagged __ISONWORK__ are left unchanged.
     */
    private void updateStockRequire(RequireRowData reqData) {
        Boolean isOnWork = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE);
        if (isOnWork) {
            Long billEntryId = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
            List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
            // The linked supply index comes from MRPUtil.findSupOrReqIndex; its ORIGINQTY is the
            // parent quantity used as the denominator in the second branch below.
            Integer supplyIdx = MRPUtil.findSupOrReqIndex(ctx, true, reqData.getRowIdx());
            BigDecimal qty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ORIGINQTY.getName(), supplyIdx), BigDecimal.ZERO);
            if (qty.compareTo(BigDecimal.ZERO)>0&&!subRows.isEmpty()) {
            for (Integer idx : subRows) {
                RequireRowData subReqData = requireTbl.fetchRow(idx);
                subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
                // When both module fields exist, the unit quantity is numerator over denominator
                // to 12 places, rounded half up; the denominator must be non-zero, since
                // BigDecimal.divide throws on zero.
                if (subReqData.getValue(DefaultField.RequireField.MODULENUMERATOR.getName()) != null && subReqData.getValue(DefaultField.RequireField.MODULEDENOMINATOR.getName()) != null) {
                    BigDecimal childQty = MRPUtil.convert(subReqData.getValue(DefaultField.RequireField.MODULENUMERATOR.getName()), BigDecimal.ZERO);
                    BigDecimal denominator = MRPUtil.convert(subReqData.getValue(DefaultField.RequireField.MODULEDENOMINATOR.getName()), BigDecimal.ZERO);
                    subReqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), (childQty.divide(denominator, 12, BigDecimal.ROUND_HALF_UP)));
                } else {
                    // Without module fields, the child's QTY becomes the numerator and the
                    // supply's ORIGINQTY the denominator, so a later visit of the same child takes
                    // the first branch. Example: child QTY 30 and ORIGINQTY 10 store 30, 10 and a
                    // unit quantity of 3.000000000000.
                    BigDecimal childQty = MRPUtil.convert(subReqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    subReqData.update(DefaultField.RequireField.MODULENUMERATOR.getName(), childQty);
                    subReqData.update(DefaultField.RequireField.MODULEDENOMINATOR.getName(), qty);
                    subReqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), (childQty.divide(qty, 12, BigDecimal.ROUND_HALF_UP)));
                }
            }
            }
        }
    }

    /**
     * 按照规则排序需求数据：低层码、日期、物料、基本单位需求量
     *
     * @param indexs 需求索引
     */
    private void sortRequire(List<Integer> indexs) {
        // Maps material id to layer index. A material listed in several layers keeps the last
        // index written, and materials in no layer get Integer.MAX_VALUE, so they sort after all
        // others.
        Map<String, Integer> llcMap = new HashMap(16);
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        for (int i = 0; i < llc2m.size(); i++) {
            Set<String> mids = llc2m.get(i);
            for (String mid : mids) {
                llcMap.put(mid, i);
            }
        }
        // Compares by layer index, then DATE, then MATERIAL id, then QTY, each ascending. Missing
        // dates and materials compare as 0 and missing quantities as zero. Example: rows in layers
        // 1 and 0 put the layer-0 row first; rows in the same layer with dates 5 and 3 put the
        // date-3 row first.
        indexs.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer idx1, Integer idx2) {
                RequireRowData reqData1 = requireTbl.fetchRow(idx1);
                RequireRowData reqData2 = requireTbl.fetchRow(idx2);
                Long requireDate1 = MRPUtil.convert(reqData1.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                Long requireDate2 = MRPUtil.convert(reqData2.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                Long material1 = MRPUtil.convert(reqData1.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
                Long material2 = MRPUtil.convert(reqData2.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
                Integer llc1 = llcMap.getOrDefault(material1.toString(), Integer.MAX_VALUE);
                Integer llc2 = llcMap.getOrDefault(material2.toString(), Integer.MAX_VALUE);
                if (llc1.equals(llc2)) {
                    if (requireDate1.equals(requireDate2)) {
                        if (material1.equals(material2)) {
                            BigDecimal requireQty1 = MRPUtil.convert(reqData1.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                            BigDecimal requireQty2 = MRPUtil.convert(reqData2.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                            return requireQty1.compareTo(requireQty2);
                        }
                        return material1.compareTo(material2);
                    }
                    return requireDate1.compareTo(requireDate2);
                }
                return llc1.compareTo(llc2);  //最低层优先
            }
        });
    }

    /**
     * 获取需要还原的物料集合
     *
     * @return 物料集合
     */
    private Set<String> getAllReqStockMaterials() {
        // Starts from the materials the BOM table requires plus the environment's enabled
        // materials; the set is a new HashSet, so later additions change neither source.
        Set<String> allReqIds = new HashSet(ctx.bomDatas().getRequireMaterials());  // 当前所有符合条件的物料
        allReqIds.addAll(ctx.getEnableMaterialIds());
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Ids of the enabled requirement data sources; their configuration rows are queried to
        // learn each source's source bill.
        Set<Long> dataSourceIds = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection dataSources = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number,billfieldtransfer.srcbill srcbill",
                new QFilter[]{new QFilter("id", "in", dataSourceIds)});
        // Only these four source bills contribute material lists; other data sources are skipped.
        List<String> requireBills = Arrays.asList("pom_mftstock", "om_mftstock", "mrp_planorder", "om_componentlist");
        for (DynamicObject dataSource : dataSources) {
            if (!requireBills.contains(dataSource.getString("srcbill"))) continue;
            String id = dataSource.getString("id");
            // The data source id maps to an event id in the cache, and that pair forms the key of
            // the cached material id list; a missing list adds nothing.
            String eventid = MRPCacheManager.getInst().getData(ctx, id);
            List<String> list = JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)), String.class);
            if (list != null) allReqIds.addAll(list);

            // After each data source, materials that were originally enabled but are not yet in
            // the enabled set get plan info initialized, are appended to the enabled set and are
            // cached again as JSON. Entries whose plan info came back null are then removed from
            // the model.
            MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            Set<String> notInitMids = new HashSet(allReqIds);
            notInitMids.retainAll(mtPlanInfoModel.getOriEnabledMaterialIds());
            notInitMids.removeAll(mtPlanInfoModel.getEnabledMaterialIds());

            if (!notInitMids.isEmpty()) {
                requireDataModel.initMaterialPlanInfos(false, notInitMids);
                Set<String> enabledMaterialIds = mtPlanInfoModel.getEnabledMaterialIds();
                // 追加初始化数据
                enabledMaterialIds.addAll(notInitMids);
                mtPlanInfoModel.setEnabledMaterialIds(enabledMaterialIds);
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId())
                        , JSON.toJSONString(enabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));
                //在mtPlanInfoModel移除返回空的物料
                Map<String, Map<String, Object>> materialPlanInfos = mtPlanInfoModel.getMaterialPlanInfos();
                Iterator<Map.Entry<String, Map<String, Object>>> iterator = materialPlanInfos.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> next = iterator.next();
                    if (next.getValue() == null) {
                        iterator.remove();
                    }
                }
            }
        }
        // Same procedure for enabled supply data sources, checked against a separate list of
        // source bills.
        dataSourceIds = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        dataSources = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number,billfieldtransfer.srcbill srcbill",
                new QFilter[]{new QFilter("id", "in", dataSourceIds)});
        List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill");
        for (DynamicObject dataSource : dataSources) {
            if (!supplyBills.contains(dataSource.getString("srcbill"))) continue;
            String id = dataSource.getString("id");
            String eventid = MRPCacheManager.getInst().getData(ctx, id);
            List<String> list = JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)), String.class);
            if (list != null) allReqIds.addAll(list);

            MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            Set<String> notInitMids = new HashSet(allReqIds);
            notInitMids.retainAll(mtPlanInfoModel.getOriEnabledMaterialIds());
            notInitMids.removeAll(mtPlanInfoModel.getEnabledMaterialIds());

            if (!notInitMids.isEmpty()) {
                requireDataModel.initMaterialPlanInfos(false, notInitMids);
                Set<String> enabledMaterialIds = mtPlanInfoModel.getEnabledMaterialIds();
                // 追加初始化数据
                enabledMaterialIds.addAll(notInitMids);
                mtPlanInfoModel.setEnabledMaterialIds(enabledMaterialIds);
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId())
                        , JSON.toJSONString(enabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));
                //在mtPlanInfoModel移除返回空的物料
                Map<String, Map<String, Object>> materialPlanInfos = mtPlanInfoModel.getMaterialPlanInfos();
                Iterator<Map.Entry<String, Map<String, Object>>> iterator = materialPlanInfos.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> next = iterator.next();
                    if (next.getValue() == null) {
                        iterator.remove();
                    }
                }
            }
        }
        return allReqIds;
    }

    /**
     * 写入关系映射表数据
     *
     * @param details RS Mapping table data
     */
    private void createRSMappings(List<Map<String, Object>> details) {
        // Turns recorded supply consumption into detail rows. Each node in allUsedSupplys is
        // visited for three kinds of consumption (by dependency, by BOM and by dependent supply),
        // and each kind calls addMapping with a resolver that fills its own fields. Usage paths
        // gathered along the way are expanded by addLevelMapping into per-level rows. Rows are
        // flushed in batches against the mrp_cps_detail header, and the gathered reserve rows are
        // reduced by reserveMap and written as reserve records.
        Set<String> usagePaths = new HashSet();
        PlanModel planModel = ctx.getService(PlanModel.class);
        // The detail header is created and saved once, on first use, so every batch refers to the
        // same saved id.
        if (calcDetails == null) {
            calcDetails = BusinessDataServiceHelper.newDynamicObject("mrp_cps_detail");
            calcDetails.set("caculatelog", ctx.getRunLogNumber());
            calcDetails.set("mrpplan", planModel.getPlanId());
            calcDetails.set("createtime", System.currentTimeMillis());
            calcDetails.set("runtype", ctx.getRunLog().getString("runtype"));
            SaveServiceHelper.save(new DynamicObject[]{calcDetails});
        }
        // Reserve type per resource register id, taken from the plan's scentryentity rows and
        // passed to ReserveUtil.createCPSReserveDatas.
        Map<String, String> reserveType = new HashMap(8);
        DynamicObjectCollection col = planModel.getPlan().getDynamicObjectCollection("scentryentity");
        for (DynamicObject entry : col) {
            reserveType.put(entry.getString("resourceregisters.id"), entry.getString("reservetype"));
        }
        for (Map.Entry<Integer, CPSSupplyStatNode> entry : allUsedSupplys.entrySet()) {
            ctx.testEnvStatus();
            Integer supplyIdx = entry.getKey();
            // get original supply row data
            RowData supply = supplyTbl.fetchRow(supplyIdx);
            CPSSupplyStatNode node = entry.getValue();

            //通过mft生成
            node.visitConsume4Deps((k, v) -> {
                // The consumption key starts with the requirement row index before its first
                // underscore; a key such as 12_3 maps to requirement row 12.
                Integer reqIdx = Integer.valueOf(k.split("_")[0]);
                addMapping(reqIdx, v, supply, usagePaths, details, (levelKey, row) -> {
                    String name = ResManager.loadKDString("\u751f\u4ea7\u5de5\u5355\uff08\u9886\u6599\uff09", "CalcNetDemand_1", "mmc-mrp-mservice-controlnode", new Object[0]);
                    // When the second-to-last field of the level key is not -1, it is read as a
                    // supply row index, and editreason is replaced by a String.format result built
                    // from that supply row's __MODEL_NUMBER__ and a localized text.
                    String[] parts = levelKey.split("_");
                    if (parts.length > 0 && !"-1".equals(parts[parts.length - 2])) {
                        name = String.format("", supplyTbl.getValue("__MODEL_NUMBER__", Integer.parseInt(parts[parts.length - 2])), ResManager.loadKDString("", "CalcNetDemand_13", "mmc-mrp-mservice-controlnode", new Object[0]));
                    }
                    row.put("editreason", name);
                    row.put("ishandle", MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));
                    // addMapping sets yieldratio to zero; only in-process supplies replace it with
                    // their YIELD, which defaults to 1.
                    if (MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISONWORK.getName()), Boolean.FALSE)) {
                        BigDecimal yield = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.YIELD.getName()), BigDecimal.ONE);
                        row.put("yieldratio", yield);
                    }
                    // Full-set status is looked up under the consumption key plus the supply
                    // index, the same shape under which searchMaxCompleteQty records the top row
                    // index plus supply row index.
                    String rowKey = k + "_" + supplyIdx;
                    setFullSetStatus(rowKey, row);  //齐套
                    RequireRowData require = requireTbl.fetchRow(reqIdx);
                    String rid = String.valueOf((Object) require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    String sid = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
                    // compare the require & supply materials.
                    RequireRowData requireData = node.getRequireData(k, levelKey);
                    if (!rid.equals(sid)&&requireData!= null) {
                        row.put("demandwarehouse", requireData.getValue(DefaultField.RequireField.WAREHOUSE.getName()));
                        row.put("demandplanscope", requireData.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
                        row.put("materialattr", requireData.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
                        row.put("scrapratio", requireData.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
                        row.put("dynamicscrapratio", requireData.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
                        row.put("fixscrap", requireData.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
                        row.put("dynamicscrapformula", requireData.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
                    }
                    if (requireData != null) {
                        row.put("iskeypart", requireData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()));
                        row.put("existkeypart", requireData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
                        row.put("replaceplan", requireData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
                        row.put("replacepriority", requireData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
                        row.put("ismainreplace", requireData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
                        row.put("isreplace", requireData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
                    }
                    return true;
                });
            });
            //由需求发出-----bom用料

            node.visitConsume4BOMs((k, v) -> {
                Integer reqIdx = Integer.valueOf(k.split("_")[0]);
                addMapping(reqIdx, v, supply, usagePaths, details, (levelKey, row) -> {
                    RequireRowData require = requireTbl.fetchRow(reqIdx);
                    String rid = String.valueOf((Object) require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    String sid = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
                    RequireRowData requireData = node.getRequireData(k, levelKey);
                    // Besides filling the row, BOM consumption adds reserve data for this
                    // requirement and supply to reserveList.
                    ReserveUtil.createCPSReserveDatas(planModel, reserveList, reserveType, requireData, supply, row, require);
                    // With matching materials, editreason is either the PLAN marker or the
                    // supply's __MODEL_NUMBER__, chosen by the supply's BILLID. With different
                    // materials it is cleared and demand-side fields are copied from the level
                    // requirement row.
                    if (rid.equals(sid)) {
                        if ("".equals(supply.getValue(DefaultField.SupplyField.BILLID.getName()))) {//计划订单
                            row.put("editreason", "PLAN");
                        } else {
                            row.put("editreason", supply.getValue("__MODEL_NUMBER__"));//单据类型
                        }
                    } else {
                        row.put("editreason", "");
                        if (requireData!=null) {
                            row.put("demandwarehouse", requireData.getValue(DefaultField.RequireField.WAREHOUSE.getName()));
                            row.put("demandplanscope", requireData.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
                            row.put("materialattr", requireData.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
                            row.put("scrapratio", requireData.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
                            row.put("dynamicscrapratio", requireData.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
                            row.put("fixscrap", requireData.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
                            row.put("dynamicscrapformula", requireData.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
                        }
                    }
                    if (requireData != null) {
                        row.put("iskeypart", requireData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()));
                        row.put("existkeypart", requireData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
                        row.put("replaceplan", requireData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
                        row.put("replacepriority", requireData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
                        row.put("ismainreplace", requireData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
                        row.put("isreplace", requireData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
                    }
                    row.put("ishandle", MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));
                    String rowKey = k + "_" + supplyIdx;
                    setFullSetStatus(rowKey, row);
                    return true;
                });
            });

            //计划订单-----生产订单 关系
            node.visitConsumeQty4DepSupplys((k, v) -> {
                Integer reqIdx = Integer.valueOf(k.split("_")[0]);
                addMapping(reqIdx, v, supply, usagePaths, details, (levelKey, row) -> {
                    // Here the supply row named in the level key supplies editreason directly, and
                    // the level requirement's DATE becomes demanddate.
                    String[] parts = levelKey.split("_");
                    if (parts.length > 0 && !"-1".equals(parts[parts.length - 2])) {
                        row.put("editreason", supplyTbl.getValue("__MODEL_NUMBER__", Integer.parseInt(parts[parts.length - 2])));
                    }

                    row.put("ishandle", MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));
                    String rowKey = k + "_" + supplyIdx;
                    setFullSetStatus(rowKey, row);
                    RequireRowData requireData = node.getRequireData(k, levelKey);
                    if (requireData!=null) {
                        row.put("demanddate", requireData.getValue(DefaultField.RequireField.DATE.getName()));
                    }
                    RequireRowData require = requireTbl.fetchRow(reqIdx);
                    String rid = String.valueOf((Object) require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    String sid = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
                    // compare the require & supply materials.

                    ReserveUtil.createCPSReserveDatas(planModel, reserveList, reserveType, requireData, supply, row, require);
                    // Operation and work-center fields are added only for this consumption kind,
                    // and only when the two materials differ.
                    if (!rid.equals(sid)&&requireData!=null) {
                        row.put("workcenter", requireData.getValue(DefaultField.RequireField.WORKCENTER.getName()));
                        row.put("operationno", requireData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
                        row.put("operationdesc", requireData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
                        row.put("operation", requireData.getValue(DefaultField.RequireField.OPERATION.getName()));
                        row.put("demandwarehouse", requireData.getValue(DefaultField.RequireField.WAREHOUSE.getName()));
                        row.put("demandplanscope", requireData.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
                        row.put("materialattr", requireData.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
                        row.put("scrapratio", requireData.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
                        row.put("dynamicscrapratio", requireData.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
                        row.put("fixscrap", requireData.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
                        row.put("dynamicscrapformula", requireData.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
                    }

                    if (requireData != null) {
                        row.put("iskeypart", requireData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()));
                        row.put("existkeypart", requireData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
                        row.put("replaceplan", requireData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
                        row.put("replacepriority", requireData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
                        row.put("ismainreplace", requireData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
                        row.put("isreplace", requireData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
                    }
                    return true;
                });
            });

            // Rows are flushed per supply once the list exceeds the batch size from
            // CPSUtil.getDetailSaveBatch; dataAmount accumulates the counts returned.
            if (details.size() > CPSUtil.getDetailSaveBatch(ctx)) {
                dataAmount += CPSUtil.batchExecuteSql(details, calcDetails.getLong("id"), "mrp_cps_detail.entryentity", true);
            }
        }

        // isAddSet is shared across all usage paths, so a level segment reached through several
        // paths yields a single row.
        Set<String> isAddSet = new HashSet();
        for (String usagePath : usagePaths) {
            addLevelMapping(usagePath, details, isAddSet);
            if (details.size() > CPSUtil.getDetailSaveBatch(ctx)) {
                dataAmount += CPSUtil.batchExecuteSql(details, calcDetails.getLong("id"), "mrp_cps_detail.entryentity", true);
            }
        }

        // Remaining detail rows below the batch size are written here.
        if (!details.isEmpty()) {
            dataAmount += CPSUtil.batchExecuteSql(details, calcDetails.getLong("id"), "mrp_cps_detail.entryentity", true);
        }

        if (!reserveList.isEmpty()) {
            for (Iterator<Map<String, Object>> it = reserveList.iterator(); it.hasNext(); ) {
                Map<String, Object> map = it.next();
                // Reserve rows are matched to reserveMap on bill id, bill entry id, balance id and
                // balance entry id; rows with no earlier reservation keep their quantity.
                String key = String.format("%s_%s_%s_%s", map.get("bill_id"), map.get("billentry_id"), map.get("bal_id"), map.get("bal_entryid"));
                BigDecimal reserveQty = reserveMap.get(key);
                if (reserveQty == null) continue;
                BigDecimal qty = (BigDecimal) map.get("qty");
                // Only the part beyond the earlier reservation is kept: qty 10 with 4 reserved
                // leaves 6, and with 10 or more reserved the row is removed.
                if (qty.compareTo(reserveQty) > 0) {
                    map.put("qty", qty.subtract(reserveQty));
                    map.put("base_qty", qty.subtract(reserveQty));
                    map.put("", qty.subtract(reserveQty));
                } else {
                    it.remove();
                }
            }
            if (!reserveList.isEmpty()) {
                // Records are written in chunks of MRP_MATERIAL_PLANINFO_BATCH. subList(idx, idx
                // += batch) reads the old idx as the start and then advances it. Example: 250 rows
                // with batch 100 give [0,100) and [100,200) in the loop, which stops because 200 +
                // 100 is not below 250, and then [200,250) below.
                int batch = (int) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
                int idx = 0, listSize = reserveList.size();
                while (idx + batch < listSize) {
                    List<Map<String, Object>> subList = reserveList.subList(idx, idx += batch);
                    ReserveUtil.createReserveRecord(ctx, subList, new HashSet<>());
                }
                if (listSize > idx) {
                    List<Map<String, Object>> subList = reserveList.subList(idx, listSize);
                    ReserveUtil.createReserveRecord(ctx, subList, new HashSet<>());
                }
            }
        }
    }

    //计算非齐套
    private BigDecimal calcIndependentRequire(int level, Map<Integer, CPSSupplyStatNode> levelUsedSupplys, List<Map<String, Object>> details, List<Integer> rows, StringBuilder keyBuffer) {
        // Independent pass. Each row first has its dates clamped. It then either books its whole
        // quantity on a new virtual supply (key-part mode with no key part found) or consumes
        // matching real supplies one by one through searchMaxCompleteQty. When isLet is false, any
        // remainder is tried with no fixed supply, recorded as a detail row and reported as
        // shortage. The return is the sum of MRPUtil.divide of filled over required quantity;
        // calculable rows with QTY not positive only add a zero-quantity detail row.
        BigDecimal grade = BigDecimal.ZERO;
        Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap();
        Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap();

        // cpsNode is a root node used only for key-part detection; it carries dateUtil and is
        // re-initialized for each row that expands a BOM.
        CPSRequireStatNode cpsNode = new CPSRequireStatNode("", -1, null, -1, -1, 0, 1);
        MRPMDependentReqNewStep dateUtil = new MRPMDependentReqNewStep(ctx);
        cpsNode.setDateUtil(dateUtil);

        boolean isLet = ((KDCloudCPSEnv) ctx).isLet();

        for (int i = 0; i < rows.size(); ++i) {
            Integer reqRowIdx = rows.get(i);
            ctx.testEnvStatus();
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
            // A missing DATE, or one before the plan date, is raised to the plan date: with plan
            // date 1000, a DATE of 800 becomes 1000. The start and order dates then copy it.
            if (reqData.getValue(DefaultField.RequireField.DATE.getName()) == null || ctx.getPlanDate().getTime() > reqData.getLong(DefaultField.RequireField.DATE.getName())) {
                reqData.update(DefaultField.RequireField.DATE.getName(), ctx.getPlanDate().getTime());
            }
            reqData.update(DefaultField.RequireField.__START_DATE__.getName(), reqData.getValue(DefaultField.RequireField.DATE.getName()));
            reqData.update(DefaultField.RequireField.__ORDER_DATE__.getName(), reqData.getValue(DefaultField.RequireField.DATE.getName()));

            if (isCalculatableData(reqData)) {
                BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) <= 0;
                //需求量大于0
                if (!isCalc) {
                    BigDecimal requireQty = netDemand;   //需求量
                    // In key-part mode, non-purchased materials with a BOM are expanded one level,
                    // so that targetKeyPart can decide whether the row contains a key part.
                    if (((KDCloudCPSEnv) ctx).isKeyPart()) {
                        if (MaterialAttribute.PURCHASEDPART.getValue() != MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {
                            int bomIdx = dateUtil.findBOM(reqData, netDemand);
                            if (bomIdx >= 0) {
                                BOMStructDataTable bomTbl = ctx.bomDatas();
                                reqData.update(DefaultField.RequireField.__BOM_IDX__.getName(), bomIdx);
                                String bomFID = String.valueOf((Object) bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
                                List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
                                // 获取BOM子件结构
                                List<RequireRowData> bomEntrys = new ArrayList(6);
                                if (!bomIdxs.isEmpty()) {
                                    // MPS替代物料
                                    Map<String, ReplaceStruct> repStructs = new HashMap(16);
                                    dateUtil.calcDate(reqData, netDemand);
                                    HashMap<Integer, Integer> parentBalancePeriod = new HashMap(16);
                                    HashMap<Integer, BigDecimal> parentQuota = new HashMap(16);
                                    HashMap<Integer, BigDecimal> rQtyMap = new HashMap(16);
                                    for (int j = 0; j < bomIdxs.size(); ++j) {
                                        CPSRequireStatNode.createChildrenStruct(dateUtil, bomEntrys, ctx, reqData, rQtyMap, parentQuota, parentBalancePeriod, repStructs, bomIdxs, bomIdxs.get(j), bomFID, j, false, existKeyPartMap);
                                    }
                                    cpsNode.initialize(statsCache4MFT, statsCache4BOM, new HashMap(), levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);
                                    cpsNode.targetKeyPart((KDCloudCPSEnv) ctx, netDemand, bomEntrys, reqData);
                                }
                            }
                        }
                        // When no key part is flagged, which includes purchased parts and rows
                        // without a BOM, the full quantity is booked on a new virtual supply row
                        // and the row leaves this pass with QTY zero.
                        if (!MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {

                            // The virtual supply row copies the requirement's organization, date,
                            // bill and material identity fields, takes QTY equal to the net demand
                            // and is flagged __VIRTUAL_SUPPLY__. __MODEL_NUMBER__ is assigned
                            // twice, and the later localized value is the one kept.
                            int size = supplyTbl.getColIdx().size();
                            Object[] data = new Object[size];
                            data[supplyTbl.getColIdx().get("__MODEL_NUMBER__")] = reqData.getValue("__MODEL_NUMBER__");
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] = reqData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = reqData.getValue(DefaultField.RequireField.DATE.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())] = "";
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())] = reqData.getValue(DefaultField.RequireField.BILLID.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYID.getName())] = reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())] = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALATTR.getName())] = reqData.getValue(DefaultField.RequireField.MATERIALATTR.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())] = reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName())] = reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName())] = reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;
                            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = netDemand;
                            data[supplyTbl.getColIdx().get("__MODEL_NUMBER__")] = ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode", new Object[0]);
                            RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data, supplyTbl.size() - 1, ResType.SUPPLY);
                            // The row is appended through fillNoIndex, and the returned index keys
                            // the new node in allUsedSupplys.
                            int virtualSupplyIdx = supplyTbl.fillNoIndex(supply);
                            CPSSupplyStatNode node = new CPSSupplyStatNode(virtualSupplyIdx);
                            allUsedSupplys.put(virtualSupplyIdx, node);
                            node.setMaxQty(netDemand);

                            String auxpty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), "0");
                            String configCode = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()), "0");
                            String trackNumber = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()), "0");
                            // Missing aux, config and track values become "0" in the path, e.g.
                            // 5_1001_0_0_0_40_7 for 5 units of material 1001 on virtual supply row
                            // 40 for requirement row 7.
                            String path = (netDemand + "_" + reqData.getValue(DefaultField.RequireField.MATERIAL.getName()) + "_" + auxpty + "_" + configCode + "_" + trackNumber + "_" + virtualSupplyIdx + "_" + reqRowIdx);
                            node.setConsumeQty4BOM(reqRowIdx, 0, netDemand, path, reqData);
                            node.finish();

                            reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);

                            Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
                            // netDemand is still the full quantity here, so the numerator passed
                            // to MRPUtil.divide is zero.
                            grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));

                            lr.updateSubStepLog(2, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0])
                                    , i + 1, rows.size() - i - 1));
                            lr.saveStepLog(false);

                            continue;
                        }
                    }
                    // 查找供应
                    List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);
                    // 判断是否超订单使用启用订单
                    MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);
                    Object strategyId = reqData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                    Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
                    // Unless fast search is enabled, candidates are ordered by supply-organization
                    // priority for the row's strategy and then by SupplySortComparator; reserve
                    // ordering is applied in both cases.
                    if (!isFastEnable) {
                        supplys = supplyTbl.sortByPriority(reqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()), supplys,
                                strategyId == null ? null : String.valueOf(strategyId));
                        supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
                    }
                    supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, reqData);
                    for (Integer supplyRowIdx : supplys) {
                        // Virtual supplies, including those created earlier in this pass, are not
                        // consumed by a requirement here.
                        Boolean isVirtual = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName(), supplyRowIdx), Boolean.FALSE);
                        if (isVirtual) continue;
                        ctx.testEnvStatus();
                        CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData, reqRowIdx, supplyRowIdx, 0, level);
                        stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap(), levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                        Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), supplyRowIdx), Boolean.FALSE);
                        // For in-process supplies under yield planning, calcYield with false
                        // adjusts the demand before the search and calcYield with true adjusts the
                        // remainder after it, both using the same supply yield and unit.
                        if (isOnWork && ctx.isYield()) {
                            //固定产出率计划
                            BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), supplyRowIdx), BigDecimal.ONE);
                            netDemand = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), supplyRowIdx), netDemand, ctx, false);
                        }

                        // Largest quantity this supply can fill, found by searchMaxCompleteQty,
                        // which also finishes the stat node and records its full-set state.
                        BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, supplyRowIdx);

                        // Once a supply covers the rest, QTY is zeroed and the loop stops; for
                        // example, remaining 8 and target 8 leave 0. QTY is written again after
                        // the loop from netDemand.
                        if (netDemand.subtract(targetQty).compareTo(BigDecimal.ZERO) <= 0) {

                            netDemand = netDemand.subtract(targetQty);
                            reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);

                            break;
                        }
                        netDemand = netDemand.subtract(targetQty);
                        if (isOnWork && ctx.isYield()) {
                            //固定产出率计划
                            BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), supplyRowIdx), BigDecimal.ONE);
                            netDemand = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), supplyRowIdx), netDemand, ctx, true);
                        }
                    }
                    //还原未计算的需求
                    reqData.update(DefaultField.RequireField.QTY.getName(), netDemand);
                    // With isLet false, a remainder is searched with supply index -1, meaning no
                    // fixed supply; a negative result counts as zero.
                    if (!isLet && netDemand.compareTo(BigDecimal.ZERO) > 0) {
                        CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData, reqRowIdx, -1, 0, level);
                        stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap(), levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                        if (ctx.isYield()) {
                            //固定产出率计划
                            Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                            BigDecimal yield = MRPUtil.toBigDecimal(myield);
                            netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, false);
                        }
                        BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, -1);
                        if (targetQty.compareTo(BigDecimal.ZERO) < 0) targetQty = BigDecimal.ZERO;

                        netDemand = netDemand.subtract(targetQty);
                        if (targetQty.compareTo(BigDecimal.ZERO) > 0) {
                            // The filled part becomes a detail row whose supply side repeats the
                            // requirement's own material, with supplybillf7 set to mrp_planorder.
                            addIndependentReqSupply(reqData, targetQty, details);

                        }
                        if (ctx.isYield()) {
                            //固定产出率计划
                            Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                            BigDecimal yield = MRPUtil.toBigDecimal(myield);
                            netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, true);
                        }
                        reqData.update(DefaultField.RequireField.QTY.getName(), netDemand);
                        // Shortage is computed only after QTY has been updated to the remainder.
                        if (!isLet) {
                            addRequireShortage(keyBuffer, reqRowIdx);
                        }
                    }
                    Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
                    // Grade adds the filled share by passing requireQty - netDemand and requireQty
                    // to MRPUtil.divide; 6 of 10 filled passes 6 and 10.
                    grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));

                    lr.updateSubStepLog(2, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0])
                            , i + 1, rows.size() - i - 1));
                    lr.saveStepLog(false);
                } else {
                    // Calculable rows with zero or negative QTY still get a detail row with zero
                    // quantities.
                    addIndependentReqSupply(reqData, BigDecimal.ZERO, details);
                }
            }
        }
        return grade;
    }


    /**
     * Pass over rows flagged __IS_CALC_REQUIRE__, each matched only to the supply row linked to it
     * by MRPUtil.findSupOrReqIndex. In key-part mode, a row not yet flagged for a key part gets
     * its children from the requirement table or, if there are none, from a one-level BOM
     * expansion. If still no key part is flagged, the whole quantity is booked on the linked
     * supply. Otherwise searchMaxCompleteQty fills what it can, and with isLet false a remainder
     * is stored in QTY and reported as shortage.
     */
    private BigDecimal calcVirtualRequire(int level, Map<Integer, CPSSupplyStatNode> levelUsedSupplys, List<Map<String, Object>> details, List<Integer> rows, StringBuilder keyBuffer) {
        BigDecimal grade = BigDecimal.ZERO;
        Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap();
        Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap();
        boolean isLet = ((KDCloudCPSEnv) ctx).isLet();
        CPSRequireStatNode cpsNode = new CPSRequireStatNode("", -1, null, -1, -1, 0, 1);
        MRPMDependentReqNewStep dateUtil = new MRPMDependentReqNewStep(ctx);
        cpsNode.setDateUtil(dateUtil);

        for (int i = 0; i < rows.size(); ++i) {
            Integer reqRowIdx = rows.get(i);
            ctx.testEnvStatus();
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
            if (reqData.getValue(DefaultField.RequireField.DATE.getName()) == null || ctx.getPlanDate().getTime() > reqData.getLong(DefaultField.RequireField.DATE.getName())) {
                reqData.update(DefaultField.RequireField.DATE.getName(), ctx.getPlanDate().getTime());
            }
            // update start date
            reqData.update(DefaultField.RequireField.__START_DATE__.getName(), reqData.getValue(DefaultField.RequireField.DATE.getName()));
            // update orderdate
            reqData.update(DefaultField.RequireField.__ORDER_DATE__.getName(), reqData.getValue(DefaultField.RequireField.DATE.getName()));
            BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
            if (isCalculatableData(reqData)) {

                netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) <= 0;
                if (!isCalc) {
                    BigDecimal requireQty = netDemand;   //需求量
                    // The linked supply index is used for the child lookup and as the only supply
                    // this pass searches.
                    Integer supplyIdx = MRPUtil.findSupOrReqIndex(ctx, true, reqData.getRowIdx());
                    List<RequireRowData> tmpBomChildren = new ArrayList();
                    if (((KDCloudCPSEnv) ctx).isKeyPart() && !MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                        //是否是关键件 && 包含关键件
                        Long billEntryId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyIdx), 0L);
                        List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
                        // Existing child requirement rows, those whose SUPPLYBILLID equals the
                        // supply's BILLENTRYID, are used when present; the BOM is expanded only
                        // when there are none, and only for non-purchased materials with a BOM
                        // found.
                        if (subRows.isEmpty()) {
                            if (MaterialAttribute.PURCHASEDPART.getValue() != MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {
                                int bomIdx = dateUtil.findBOM(reqData, netDemand);
                                if (bomIdx >= 0) {
                                    BOMStructDataTable bomTbl = ctx.bomDatas();
                                    reqData.update(DefaultField.RequireField.__BOM_IDX__.getName(), bomIdx);
                                    String bomFID = String.valueOf((Object) bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
                                    List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
                                    // 获取BOM子件结构
                                    if (!bomIdxs.isEmpty()) {
                                        // MPS替代物料
                                        Map<String, ReplaceStruct> repStructs = new HashMap(16);
                                        dateUtil.calcDate(reqData, netDemand);
                                        HashMap<Integer, Integer> parentBalancePeriod = new HashMap(16);
                                        HashMap<Integer, BigDecimal> parentQuota = new HashMap(16);
                                        HashMap<Integer, BigDecimal> rQtyMap = new HashMap(16);
                                        for (int j = 0; j < bomIdxs.size(); ++j) {
                                            CPSRequireStatNode.createChildrenStruct(dateUtil, tmpBomChildren, ctx, reqData, rQtyMap, parentQuota, parentBalancePeriod, repStructs, bomIdxs, bomIdxs.get(j), bomFID, j, false, existKeyPartMap);
                                        }
                                    }
                                }
                            }
                        } else {
                            tmpBomChildren.addAll(requireTbl.fetchRow(subRows));
                        }
                        //如果不包含关键件
                        cpsNode.initialize(statsCache4MFT, statsCache4BOM, new HashMap(), levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);
                        // The row's __EXIST_KEYPART__ flag is read again right after targetKeyPart
                        // to choose between booking and searching.
                        cpsNode.targetKeyPart((KDCloudCPSEnv) ctx, requireQty, tmpBomChildren, reqData);

                        //能找到用于判断是否需要考虑关键件
                        if (!MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                            // The linked supply's node is reused when present, so several
                            // requirement rows can record consumption on one node; a new node
                            // takes the current net demand as its maximum.
                            CPSSupplyStatNode node = allUsedSupplys.get(supplyIdx);
                            if (node == null) {
                                node = new CPSSupplyStatNode(supplyIdx);
                                node.setMaxQty(netDemand);
                                allUsedSupplys.put(supplyIdx, node);
                            }
                            // 记录使用路径 0:消耗数量,1:物料id,2:辅助属性,3:配置号,4:跟踪号,5:供应行,6:需求行，确定唯一路径
                            String auxpty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), "0");
                            String configCode = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()), "0");
                            String trackNumber = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()), "0");
                            // Example path: 5_1001_0_0_0_40_7 for 5 units of material 1001 with no
                            // aux, config or track values, on supply row 40 for requirement row 7.
                            String path = (netDemand + "_" + reqData.getValue(DefaultField.RequireField.MATERIAL.getName()) + "_" + auxpty + "_" + configCode + "_" + trackNumber + "_" + supplyIdx + "_" + reqRowIdx);
                            node.setConsumeQty4BOM(reqRowIdx, 0, netDemand, path, reqData);
                            node.finish();
                            reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);

                            Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
                            grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));

                            lr.updateSubStepLog(3, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0]), i + 1, rows.size() - i - 1));
                            lr.saveStepLog(false);

                            continue;
                        }
                    }
                    ctx.testEnvStatus();
                    CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData, reqRowIdx, supplyIdx, 0, level);
                    stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap(), levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                    // Under yield planning, the linked supply's YIELD (default 1) and base unit
                    // adjust the demand before the search and the remainder after it.
                    if (ctx.isYield()) {
                        //固定产出率计划
                        BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), supplyIdx), BigDecimal.ONE);
                        netDemand = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), supplyIdx), netDemand, ctx, false);
                    }
                    BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, supplyIdx);
                    netDemand = netDemand.subtract(targetQty);
                    if (ctx.isYield()) {
                        //固定产出率计划
                        BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), supplyIdx), BigDecimal.ONE);
                        netDemand = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), supplyIdx), netDemand, ctx, true);
                    }
                    // Grade grows only for rows left short; fully filled rows add nothing to the
                    // returned total in this branch.
                    if (netDemand.compareTo(BigDecimal.ZERO) <= 0) {
                        reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);

                    } else {

                        Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
                        grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));

                        reqData.update(DefaultField.RequireField.QTY.getName(), netDemand);
                        if (!isLet) {
                            addRequireShortage(keyBuffer, reqRowIdx);
                        }

                        lr.updateSubStepLog(3, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0]), i + 1, rows.size() - i - 1));
                        lr.saveStepLog(false);

                    }
                }
            }
        }
        return grade;
    }

    /**
     * Computes shortage rows for one requirement through CalcShortage, appends them, and flushes
     * once the list exceeds the detail batch size; the shortage header is created on the first
     * call.
     */
    private void addRequireShortage(StringBuilder keyBuffer, Integer reqRowIdx) {
        List<Map<String, Object>> shortList = new ArrayList();
        DynamicObject shortageObj = getShortageObj();
        CalcShortage.calcRequireShortage((KDCloudCPSEnv) ctx, shortList, reqRowIdx, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
        shortageDetails.addAll(shortList);
        if (shortageDetails.size() > CPSUtil.getDetailSaveBatch(ctx)) {
            shortageCount += CPSUtil.batchExecuteSql(shortageDetails, shortageObj.getLong("id"), "mrp_cps_shortage.entryentity", false);
        }
    }

    /**
     * Related pass over the first-pass indexes. Rows still carrying positive QTY are searched with
     * no fixed supply (index -1). The filled part is written as a detail row by
     * addIndependentReqSupply and the remainder goes back to QTY. With isLet false, shortage is
     * computed for every row that reaches this point, even when nothing remains.
     */
    private BigDecimal calcRelatedRequire(int level, Map<Integer, CPSSupplyStatNode> levelUsedSupplys, List<Map<String, Object>> details, List<Integer> rows, StringBuilder keyBuffer) {
        BigDecimal grade = BigDecimal.ZERO;
        Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap();
        Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap();
        boolean isLet = ((KDCloudCPSEnv) ctx).isLet();
        for (int i = 0; i < rows.size(); ++i) {
            Integer reqRowIdx = rows.get(i);
            ctx.testEnvStatus();
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
            // Rows whose material is outside calculatableIds are skipped without any progress log.
            if (!isCalculatableData(reqData)) continue;
            BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
            boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) <= 0;
            if (!isCalc) {
                BigDecimal requireQty = netDemand;   //需求量
                ctx.testEnvStatus();
                CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData, reqRowIdx, -1, 0, level);
                stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap(), levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                // Yield here comes from the requirement row's own YIELD rather than from a supply
                // row.
                if (ctx.isYield()) {
                    //固定产出率计划
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);
                    netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, false);
                }
                BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, -1);
                if (targetQty.compareTo(BigDecimal.ZERO) < 0) targetQty = BigDecimal.ZERO;

                netDemand = netDemand.subtract(targetQty);
                if (targetQty.compareTo(BigDecimal.ZERO) > 0) {
                    addIndependentReqSupply(reqData, targetQty, details);
                }

                if (ctx.isYield()) {
                    //固定产出率计划
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);
                    netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, true);
                }
                Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
                grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));

                reqData.update(DefaultField.RequireField.QTY.getName(), netDemand);
                if (!isLet) {
                    addRequireShortage(keyBuffer, reqRowIdx);
                }

                lr.updateSubStepLog(4, "entrydetailmsg", String.format(ResManager.loadKDString("", "CalcNetDemand_7", "mmc-mrp-mservice-controlnode", new Object[0]), i + 1, rows.size() - i - 1));
                lr.saveStepLog(false);
            }
        }
        return grade;
    }

    /**
     * Add independent require supply data
     *
     * @param reqData   require data
     * @param targetQty supply qty
     * @param details   RS Mapping table data
     */
    private Map<String, Object> addIndependentReqSupply(RequireRowData reqData, BigDecimal targetQty, List<Map<String, Object>> details) {
        // Builds one detail row for a requirement filled without a real supply. Requirement fields
        // come from MRPDataBalanceResolver.putRequire, both quantities equal targetQty, and the
        // supply side repeats the requirement's material, attribute, config code and track number.
        // The row is appended to details and also returned.
        HashMap<String, Object> row = new HashMap<>();
        MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);
        row.put("demandqty", targetQty);
        row.put("supplyqty", targetQty);
        row.put("topmaterial", reqData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        row.put("origindemanddate", reqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
        int mAttr = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        // The supply bill type depends on the material attribute; when ctx has none for it, a
        // localized default is used.
        String bt = ctx.getRelatedSupplyBillType(mAttr);
        row.put("supplybilltype", bt == null ? ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode", new Object[0]) : bt);
        row.put("supmaterial", reqData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        row.put("supplybillf7", "mrp_planorder");
        row.put("supmaterialattr", reqData.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
        row.put("supconfigcode", reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
        row.put("suptracknumber", reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
        // Supply plan scope mirrors the demand plan scope that putRequire set.
        row.put("supplyplanscope", row.get("demandplanscope"));
        row.put("existkeypart", reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
        row.put("replaceplan", reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
        row.put("replacepriority", reqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
        row.put("ismainreplace", reqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
        row.put("isreplace", reqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
        //计划订单-----计划订单 关系
        row.put("editreason", "PLAN");

        // apply plan date as operation date.
        row.put("supplydate", ctx.getPlanDate().getTime());
        row.put("editdate", ctx.getPlanDate().getTime());
        // setFullSetStatus runs last: it rewrites editdate and may set ishandle.
        setFullSetStatus("", row);  //齐套
        if ("".equals(row.get("fullsetstatus"))) {
            row.put("ishandle", Boolean.TRUE);
        }
        details.add(row);
        return row;
    }

    private void setFullSetStatus(String rowKey, HashMap<String, Object> row) {
        // A recorded search result decides the status and supplies the recorded CPS date; a
        // not-full-set result also sets ishandle to true. Without a record, the status follows the
        // row's existing ishandle, so callers must put ishandle first, and editdate becomes the
        // plan date.
        if (fullsetTypes.containsKey(rowKey)) {
            if (fullsetTypes.get(rowKey)) {
                row.put("fullsetstatus", "");
            } else {
                row.put("fullsetstatus", "");
                row.put("ishandle", Boolean.TRUE);
            }
            row.put("editdate", cpsDates.get(rowKey));
        } else {
            if (Boolean.parseBoolean(row.get("ishandle").toString())) {
                row.put("fullsetstatus", "");
            } else {
                row.put("fullsetstatus", "");
            }
            row.put("editdate", ctx.getPlanDate().getTime());//计划执行时间
        }
    }

    /**
     * search max by binary algorithm
     */
    private BigDecimal searchMaxCompleteQty(CPSRequireStatNode stats, BigDecimal max, StringBuilder keyBuffer, Integer supplyIdx) {
        // Bisects between min (starting at 0) and max (the demand) for the largest quantity the
        // stat node can fill. Each cycle asks calcUsageStats for targetQty: a result above min
        // raises min, otherwise max drops to targetQty; the next target is the integer part of the
        // midpoint, never below min, and the node is rolled back. Trace: max 10 and a first result
        // of 6 set min to 6 and the target to 8; with no conflict, max becomes 6 and the target 6,
        // the next call returns 6, max - min is 0, and 6 is returned.
        BigDecimal targetQty = max;
        BigDecimal cycleTargetQty = BigDecimal.ZERO;
        BigDecimal min = BigDecimal.ZERO;
        // Upper bound on cycles from CPS_MAX_QTY_SEARCH_CYCLE; running out throws a
        // RuntimeException carrying the node state.
        int cycleCnt = (int) ctx.getCfgValue(EnvCfgItem.CPS_MAX_QTY_SEARCH_CYCLE);
        try {
            do {
                ctx.testEnvStatus();
                // A zero target ends the search at once; the finally block still finishes the
                // node.
                if (targetQty.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
                cycleTargetQty = stats.calcUsageStats((KDCloudCPSEnv) ctx, targetQty, cycleTargetQty, null, supplyIdx);
                // Once the bounds are within 1, the last result is accepted unless it fell short
                // of the target, in which case the node is rolled back and evaluated again at min.
                if (max.subtract(min).compareTo(BigDecimal.ONE) <= 0) {
                    int cmp = cycleTargetQty.compareTo(targetQty);
                    if (cmp < 0) {
                        // overflow, need rollback
                        stats.doRollback();
                        cycleTargetQty = stats.calcUsageStats((KDCloudCPSEnv) ctx, min, min, null, supplyIdx);
                    }
                    return cycleTargetQty;
                }
                int cmp = cycleTargetQty.compareTo(min);
                if (cmp > 0) {
                    min = cycleTargetQty;
                } else if (cmp <= 0) {
                    max = targetQty;
                }
                // intValue truncates, so targets are whole numbers: min 7 and max 10 give 8.5,
                // which becomes 8.
                targetQty = new BigDecimal(min.add(max).divide(TWO, 10, BigDecimal.ROUND_HALF_UP).intValue());
                cmp = targetQty.compareTo(min);
                if (cmp < 0) {
                    targetQty = min;
                }
                stats.doRollback();
                // When the node reports no conflict, max collapses to min and the next target is
                // the last result, so the following cycle reaches the within-1 exit.
                if (!stats.isConflict()) {
                    max = min;
                    targetQty = cycleTargetQty;
                }

            } while (--cycleCnt > 0);

            cycleCnt = (int) ctx.getCfgValue(EnvCfgItem.CPS_MAX_QTY_SEARCH_CYCLE);
            throw new RuntimeException(String.format("search cnt overflow error. max-cnt: %s, stats: %s", cycleCnt, stats.toString()));
        }

        finally {
            // Runs on every exit, including early returns and the overflow exception. The node is
            // finished with the last result, and its CPS date and full-set flag are stored under
            // topRowIdx_supplyRowIdx for setFullSetStatus.
            stats.finish(ctx, cycleTargetQty);
            String rowKey = stats.getTopRowIdx() + "_" + stats.getSupplyRowIdx();
            cpsDates.put(rowKey, stats.getCPSDate());
            fullsetTypes.put(rowKey, stats.isWayFullSet());
        }
    }

    /**
     * Callback used by addMapping to add kind-specific fields to a detail row; returning true
     * keeps the row and deducts its quantity from the supply.
     */
    private interface IMappingDataResolver {
        boolean resolve(String levelKey, HashMap<String, Object> row);
    }

    /**
     * A null or empty calculatableIds makes every material calculable; otherwise the material id
     * string must be in the set.
     */
    protected boolean isCalculatableData(RequireRowData reqData) {
        String mId = String.valueOf((Object) reqData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        if (calculatableIds != null && !calculatableIds.isEmpty()) {
            return calculatableIds.contains(mId);
        } else {
            return true;
        }
    }

    /**
     * Expands one usage path into per-level detail rows. The path starts with the requirement row
     * index and a level field, followed by seven-field segments. Walking down from the last field
     * by 7 while the index is above 8, each segment after the first yields a row: its quantity
     * (i-6), material (i-5), aux (i-4), config (i-3) and track (i-2) form the supply side, and the
     * material of the segment before it (i-12) is the demand material.
     */
    private void addLevelMapping(String usagePath, List<Map<String, Object>> details, Set<String> isAddSet) {
        String[] parts = usagePath.split("_");
        Integer reqRowIdx = Integer.parseInt(parts[0]);
        Integer llc = Integer.parseInt(parts[1]);
        RequireRowData rData = requireTbl.fetchRow(reqRowIdx);
        for (int i = parts.length - 1; i > 8; i -= 7) {
            String key = (parts[i - 12] + "_" + parts[i - 5] + "_" + parts[i - 6] + "_" + reqRowIdx + "_" + parts[i - 4] + "_" + parts[i - 3] + "_" + parts[i - 2] + parts[i]);
            // The first segment key already seen ends the walk for this path, so the segments
            // before it are not added again from here.
            if (isAddSet.contains(key)) break;
            isAddSet.add(key);
            Integer integer = llc;
            // The level is decremented before use, so the first row gets the starting level minus
            // 1: a starting level of 3 gives 2, then 1.
            llc = llc - 1;
            HashMap<String, Object> row = new HashMap<>();
            MRPDataBalanceResolver.putRequire(ctx, row, rData, false, llc);
            row.put("topmaterial", rData.get(DefaultField.RequireField.MATERIAL.getName()));
            // Path fields are parsed with Long.valueOf and new BigDecimal, so every field read
            // here must be numeric text.
            row.put("supmaterial", Long.valueOf(parts[i - 5]));
            row.put("demandqty", new BigDecimal(parts[i - 6]));
            row.put("supplyqty", new BigDecimal(parts[i - 6]));
            row.put("supplydate", ctx.getPlanDate().getTime());
            row.put("material", Long.valueOf(parts[i - 12]));
            row.put("origindemanddate", rData.getValue(DefaultField.RequireField.CPSDATE.getName()));
            row.put("supmaterialattr", rData.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
            row.put("supplyauxpty", Long.valueOf(parts[i - 4]));
            row.put("supconfigcode", Long.valueOf(parts[i - 3]));
            row.put("suptracknumber", Long.valueOf(parts[i - 2]));
            row.put("existkeypart", rData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
            row.put("fullsetstatus", "");
            row.put("supplybilltype", ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode", new Object[0]));
            row.put("editdate", ctx.getPlanDate().getTime());
            row.put("editreason", "PLAN");
            details.add(row);
        }
    }

    /**
     * Builds one detail row per entry in levels, each carrying the requirement, the supply and the
     * used quantity, and records reqRowIdx_levelKey in usagePaths for addLevelMapping. The first
     * level-key field is passed to putSupply as an int, and material comes from the sixth field
     * from the end, which is the material field of the last segment.
     */
    private void addMapping(Integer reqRowIdx, Map<String, BigDecimal> levels, RowData supply, Set<String> usagePaths, List<Map<String, Object>> details, IMappingDataResolver resolver) {
        RequireRowData rData = requireTbl.fetchRow(reqRowIdx);
        for (Map.Entry<String, BigDecimal> entry : levels.entrySet()) {
            // The supply's QTY is read inside the loop, so deductions accumulate: QTY 10 with used
            // 3 and then 4 leaves 7 and then 3.
            BigDecimal sQty = supply.getBigDecimal(DefaultField.SupplyField.QTY.getName());
            BigDecimal usedQty = entry.getValue();
            HashMap<String, Object> row = new HashMap<>();
            MRPDataBalanceResolver.putRequire(ctx, row, rData, false, 0);
            String levelKey = entry.getKey();
            String[] parts = levelKey.split("_");
            usagePaths.add(reqRowIdx + "_" + levelKey);
            MRPDataBalanceResolver.putSupply(ctx, row, supply, Integer.parseInt(parts[0]));
            row.put("topmaterial", rData.get(DefaultField.RequireField.MATERIAL.getName()));
            row.put("material", Long.valueOf(parts[parts.length - 6]));
            row.put("origindemanddate", rData.getValue(DefaultField.RequireField.CPSDATE.getName()));
            row.put("supmaterialattr", supply.getValue(DefaultField.SupplyField.MATERIALATTR.getName()));
            row.put("supconfigcode", supply.getValue(DefaultField.SupplyField.CONFIGUREDCODE.getName()));
            row.put("suptracknumber", supply.getValue(DefaultField.SupplyField.TRACKNUMBER.getName()));
            // Demand plan scope copies the supply plan scope that putSupply set.
            row.put("demandplanscope", row.get("supplyplanscope"));
            row.put("demandqty", usedQty);  //消耗关联数量
            row.put("supplyqty", usedQty);  //消耗关联数量
            row.put("yieldratio", BigDecimal.ZERO);
            row.put("isvirtual", supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()));
            // A null resolver or a false result drops the row and leaves the supply quantity
            // unchanged.
            if (resolver != null && resolver.resolve(levelKey, row)) {
                details.add(row);
                supply.update(DefaultField.SupplyField.QTY.getName(), sQty.subtract(usedQty)); //供应剩余数量
            }
        }
    }

    /**
     * Restores each material with a non-zero count, requirements first and then supplies; ids
     * missing from the count map are skipped.
     */
    private void restoreDatas(Set<String> mIds, Map<String, Integer> materials) {
        for (String mId : mIds) {
            Integer rc = materials.get(mId);
            if (rc == null || rc == 0) continue;
            restoreImpl(mId, true); //需求
            restoreImpl(mId, false);    //供应
        }
    }

    /**
     * Reads the cached sub-map under require- or supply- plus the material id. Each entry key is
     * split by MRPRuntimeConsts.splitDataKey into the first two arguments for
     * ctx.restoreTableDatas, along with the rows parsed from the entry's JSON value. A missing map
     * restores nothing.
     */
    private void restoreImpl(String mId, boolean isRequire) {
        String prefix;
        if (isRequire) {
            prefix = "require-";
        } else {
            prefix = "supply-";
        }
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, prefix + mId);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                List<Object[]> list = JSON.parseArray(entry.getValue(), Object[].class);
                ctx.restoreTableDatas(splits[0], splits[1], mId, list, isRequire);
            }
        }
    }

    /**
     * Runs the priority step in RECALC or INHERIT mode. The mode is read before the empty check,
     * so an unknown mode throws only when there are requirement rows.
     */
    protected void executeRequirePriorityStep() {
        PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();
        if (ctx.requireDatas().size() == 0) return;
        if (PriorityLevelCalcMode.RECALC == plcm) {
            new MRPMReuqirePriorityLevelCalcStep(ctx).execute();
        } else if (PriorityLevelCalcMode.INHERIT == plcm) {
            new MRPMReuqirePriorityLevelCalcStep(ctx, true).execute();
        } else {
            throw new KDBizException(String.format("unknown priority calc mode: %s", plcm));
        }
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("", "CalcNetDemand_9", "mmc-mrp-mservice-controlnode", new Object[0]);
    }

    private DynamicObject shortageObj;

    /**
     * Creates and saves the mrp_cps_shortage header on the first call and returns the same object
     * afterwards, so all shortage batches share its id.
     */
    private DynamicObject getShortageObj() {
        if (shortageObj == null) {
            PlanModel planModel = ctx.getService(PlanModel.class);
            shortageObj = BusinessDataServiceHelper.newDynamicObject("mrp_cps_shortage");
            shortageObj.set("caculatelog", ctx.getRunLogNumber());
            shortageObj.set("mrpplan", planModel.getPlanId());
            shortageObj.set("createtime", System.currentTimeMillis());
            shortageObj.set("runtype", ctx.getRunLog().getString("runtype"));
            SaveServiceHelper.save(new DynamicObject[]{shortageObj});
        }
        return shortageObj;
    }

    private DynamicObject calcDetails;

    /**
     * Optional material filter read by isCalculatableData; while null, every material is
     * calculable.
     */
    private HashSet<String> calculatableIds;

    /**
     * Bulk-loads data that the passes read per row: inventory balances for supply rows flagged
     * ISSTORAGEDATA, keyed by their BILLID, and organizations for every requirement warehouse.
     */
    private void batchLoadInventory() {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        Set<Object> set = new HashSet();
        for (Iterator<Object[]> it = supplyTbl.getSrcDatas().getDatas().iterator(); it.hasNext(); ) {
            Object[] next = it.next();
            Object isInv = next[supplyTbl.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName())];
            if (MRPUtil.convert(isInv, Boolean.FALSE)) {
                set.add(next[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())]);
            }
        }
        if (!set.isEmpty()) {
            cacheDatas.batchRelodDataPutCache("im_inv_realbalance", set, null);
        }
        // The same set is reused for warehouses after clearing; a missing warehouse converts to 0,
        // so 0 is included whenever any row lacks one.
        set.clear();
        for (Iterator<Object[]> it = requireTbl.getSrcDatas().getDatas().iterator(); it.hasNext(); ) {
            Object[] next = it.next();
            Long warehouse = MRPUtil.convert(next[requireTbl.getColIdx().get(DefaultField.RequireField.WAREHOUSE.getName())], 0L);
            set.add(warehouse);
        }
        if (!set.isEmpty()) {
            cacheDatas.batchQueryOrgByWarehouse(set);
        }
    }

    /**
     * Runs only for plans with reservation. It releases existing reserves either for the selected
     * bills or for all enabled materials, then loads the reserve records that remain and caches
     * them per split key under reserve_record. It fills reserveMap with their base quantities
     * before CPSUtil.refreshReserveMapping runs.
     */
    private void releaseReserve() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (isReserve) {
            Set<String> enableMaterials = new HashSet(ctx.getEnableMaterialIds());
            String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
            boolean isSelectBillPlan = json != null && Integer.parseInt(json) > 0;
            if (isSelectBillPlan) {
                releaseSelectBills(planModel.getReleaseMode());
            } else {
                ReserveUtil.releaseReserveRecordByMaterials(ctx, enableMaterials, planModel.getReleaseMode(), "");
            }
            Map<String, List<Object[]>> rowDataMap = ReserveUtil.getReserveRecordByMaterials(ctx, enableMaterials);
            Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
            for (Map.Entry<String, List<Object[]>> entry : rowDataMap.entrySet()) {
                String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), entry.getKey());
                MRPCacheManager.getInst().putSubData(ctx, "reserve_record", cacheKey,
                        JSON.toJSONString(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
                for (Object[] obj : entry.getValue()) {
                    Integer requireIdIdx = reserveColIndex.get("bill_id");
                    Integer requireEntryIdIdx = reserveColIndex.get("billentry_id");
                    Integer supplyIdIdx = reserveColIndex.get("bal_id");
                    Integer supplyEntryIdIdx = reserveColIndex.get("bal_entryid");
                    Integer qtyIdx = reserveColIndex.get("base_qty");
                    // The key layout matches the one createRSMappings builds from reserve rows, so
                    // the two can be compared directly.
                    String key = String.format("%s_%s_%s_%s", obj[requireIdIdx], obj[requireEntryIdIdx], obj[supplyIdIdx], obj[supplyEntryIdIdx]);
                    reserveMap.put(key, (BigDecimal) obj[qtyIdx]);
                }
            }
            CPSUtil.refreshReserveMapping((KDCloudCPSEnv) ctx, requireTbl, supplyTbl);
        }
    }

    /**
     * Collects the bill ids whose reserves are released in select-bill mode. A selected row that
     * passes the same filters as getRequireIndexs contributes its own BILLID. Any other row
     * flagged __IS_CALC_REQUIRE__ contributes the BILLIDs of its child rows, those whose
     * SUPPLYBILLID equals its BILLENTRYID. Rows outside the date window contribute nothing, and
     * beginDate and endDate are set as a side effect.
     */
    private void releaseSelectBills(String releaseMode) {
        {
            PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
            RequirementDataTable requireTbl = ctx.requireDatas();
            ColumnDatas plCol;
            Iterator<Comparable<?>> iter;
            if (PriorityLevelApplyType.DYNAMIC == plat) {
                plCol = requireTbl.getCol(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
                iter = plCol.descendingIterator();
            } else {
                plCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
                iter = plCol.ascendingIterator();
            }
            // 齐套计算-按日期齐套
            if (ctx.getCustomParams("cps_begin") != null && ctx.getCustomParams("") != null) {
                beginDate = Long.valueOf(ctx.getCustomParams("cps_begin"));
                endDate = Long.valueOf(ctx.getCustomParams(""));// 按日期齐套
            }
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");//  获取选择的单据
            Set ids = new HashSet(selectBills.size());//所有选择的单据id
            for (Map.Entry<String, String> x : selectBills.entrySet()) {
                List<Object[]> list = JSON.parseArray(x.getValue(), Object[].class);
                for (Object[] obj : list) {
                    Long billId = MRPUtil.convert(obj[0], 0L);
                    Long billEntryId = MRPUtil.convert(obj[1], 0L);
                    ids.add(billId + "" + billEntryId);
                }
            }
            Set<Long> billIds = new HashSet(16);
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);
                for (Integer idx : rows) {
                    RequireRowData reqData = requireTbl.fetchRow(idx);
                    String id = reqData.get(DefaultField.RequireField.BILLID.getName()) + "" + reqData.get(DefaultField.RequireField.BILLENTRYID.getName());
                    BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    Object supplyId = reqData.getValue(DefaultField.RequireField.SUPPLYBILLID.getName());
                    // 可用于计算的需求：需求量大于0，且无指定来源供应
                    boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) > 0;

                    if (beginDate != null && endDate != null) {
                        Long requireDate = 0L;
                        if (reqData.getValue(DefaultField.RequireField.CPSDATE.getName()) != null) {
                            requireDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CPSDATE.getName()), 0L);
                        } else {
                            requireDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                        }
                        if (beginDate.compareTo(requireDate) > 0 || endDate.compareTo(requireDate) < 0) {
                            continue;
                        }
                    }

                    Boolean isOnWork = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                    if (supplyId == null && isCalc && ids.contains(id) && !isOnWork) {
                        billIds.add(reqData.getLong(DefaultField.RequireField.BILLID.getName()));
                    } else {
                        if (MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName()), Boolean.FALSE)) {
                            Long billEntryId = MRPUtil.convert(reqData.get(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
                            List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
                            if (!subRows.isEmpty()) {
                                List<RequireRowData> subReqDatas = requireTbl.fetchRow(subRows);
                                for (RequireRowData subRow : subReqDatas) {
                                    billIds.add(subRow.getLong(DefaultField.RequireField.BILLID.getName()));
                                }
                            }
                        }
                    }
                }
            }
            ReserveUtil.releaseReserveRecordByBillIds(ctx, billIds, releaseMode, "");
        }
    }

    /**
     * For a requirement with positive RECQTY, appends a virtual supply row flagged ISSTORAGEDATA
     * with QTY equal to RECQTY and copies the requirement's identity fields onto it. The new index
     * is stored in the requirement's __SUPPLY_IDX__, and a node capped at RECQTY is registered in
     * allUsedSupplys. Rows with zero or missing RECQTY are left untouched.
     */
    private void addOnWorkSupply(RequireRowData reqData) {
        BigDecimal recQty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.RECQTY.getName()), BigDecimal.ZERO);
        if (recQty.compareTo(BigDecimal.ZERO) > 0) {
            int size = supplyTbl.getColIdx().size();
            Object[] data = new Object[size];
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] = reqData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = reqData.getValue(DefaultField.RequireField.DATE.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())] = "";
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())] = reqData.getValue(DefaultField.RequireField.BILLID.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYID.getName())] = reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())] = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALATTR.getName())] = reqData.getValue(DefaultField.RequireField.MATERIALATTR.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())] = reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName())] = reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName())] = reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = recQty;
            data[supplyTbl.getColIdx().get("__MODEL_NUMBER__")] = ResManager.loadKDString("", "CalcNetDemand_11", "mmc-mrp-mservice-controlnode", new Object[0]);
            data[supplyTbl.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName())] = true;
            RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data, supplyTbl.size() - 1, ResType.SUPPLY);
            int idx = supplyTbl.fillNoIndex(supply);
            reqData.update(DefaultField.RequireField.__SUPPLY_IDX__.getName(), idx);
            CPSSupplyStatNode node = new CPSSupplyStatNode(idx);
            node.setMaxQty(recQty);
            allUsedSupplys.put(idx, node);
        }
    }
}
