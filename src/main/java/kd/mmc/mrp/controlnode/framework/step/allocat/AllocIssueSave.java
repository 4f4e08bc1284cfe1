/*
 * Builds stock allocation plan documents from the matched requirement and supply rows of one MRP
 * run for the material being resolved, and saves them. The constructor loads the material's unit
 * and minimum-pack data and the default receiving settings for each requirement organization. When
 * minimum-pack rounding is on, it also seeds a pool of free quantity per supply store from
 * unoccupied supply rows. addMappings and add collect requirement-supply pairs and add their
 * quantities to the same pool. save first rounds each pair to whole packs against that pool, which
 * may move a pair to another store or drop it, and then builds, numbers and saves one document per
 * pair whose requirement organization is flagged for allocation.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * @Description 保存调拨计划
 */
public class AllocIssueSave {
    //调拨
    private static final String KEY_ENTITY_ALLOC = "pom_allocationplan";

    /**
     * Run context; supplies the current material, requirement organizations, supply table,
     * priority relations and the cache read for merged source bills.
     */
    private IMRPEnvProvider ctx;
    /**
     * Minimum pack size from the material inventory info; stays null when that record is missing,
     * and is only read when isMinPack is true.
     */
    private BigDecimal minPackQty;
    /**
     * True only when the caller allows it, the plan model enables it and minPackQty is positive;
     * otherwise calculateMiniPack returns at once.
     */
    private boolean isMinPack;
    /**
     * Requirement-supply pairs in insertion order; calculateMiniPack edits or removes entries, and
     * documents are built from what remains.
     */
    private List<ReqSupData> list = new ArrayList<>(16);
    //可用量按(供应组织，仓库，仓位)汇总
    private Map<Store, Qty> ycQty = new LinkedHashMap<>(16);

    /**
     * Inventory info of the current material, looked up by master id; when null, the stock unit
     * falls back to the base unit and no material id is written on documents.
     */
    private DynamicObject mtVentoryInfo;
    private DynamicObject mt;
    /**
     * Allows minimum-pack rounding by default; the plan model and the pack size can still turn it
     * off.
     */
    public AllocIssueSave(IMRPEnvProvider ctx) {
        this(ctx, true);
    }

    public AllocIssueSave(IMRPEnvProvider ctx, boolean isMinPack) {
        this.ctx = ctx;
        // The plan model decides whether documents are saved at all (isAlloc) and whether pack
        // rounding may apply.
        IssuePlanModel planModel = (IssuePlanModel) ctx.getService(PlanModel.class);
        isAlloc = planModel.isAlloc();
        long material = getCurrentMaterial(ctx);
        mtVentoryInfo = BusinessDataServiceHelper.loadSingle(MATERIALINVENTORYINFO, "id,baseunit,inventoryunit,minpackqty",
                new QFilter[] {new QFilter("masterid", "=", material)});
        mt = BusinessDataServiceHelper.loadSingle(MATERIAL,"id,baseunit,auxptyunit",new QFilter[]{new QFilter("id","=",material)});
        // Runs before the early return, so default receiving settings and allocation organizations
        // exist even for a material without inventory info; allocOrgs, though declared further
        // down, is already initialized here.
        initDefaultOrgMap(ctx);
        if (mtVentoryInfo == null) {
            return;
        }
        minPackQty = mtVentoryInfo.getBigDecimal("minpackqty");
        this.isMinPack = isMinPack && (minPackQty != null) && (minPackQty.compareTo(BigDecimal.ZERO) > 0)
                && planModel.isMinPack();
        if (this.isMinPack) {
            SupplymentDataTable supTable = ctx.supplyDatas();
            if (supTable == null) {
                return;
            }
            Map<String, Integer> colIdx = supTable.getColIdx();
            GridData srcDatas = supTable.getSrcDatas();
            GridData.Grid datas = srcDatas.getDatas();
            for (Object[] data : datas) {
                // Only supply not yet occupied is seeded into the pool; assigned supply enters the
                // pool later through add.
                if (!(Boolean)data[colIdx.get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())]) {
                    double priority = getPriority(data[colIdx.get(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName())],
                            data[colIdx.get(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName())]);
                    // The quantity is parsed from its string form, so any numeric column type
                    // works.
                    BigDecimal supQty = new BigDecimal(data[colIdx.get(DefaultField.SupplyField.QTY.getName())].toString());
                    // Supplies with effective priority 99 or more, or with no positive quantity,
                    // stay out of the pool; the same cut-off is used in getReqToStores and
                    // addMappings.
                    if (priority < 99 && supQty.compareTo(BigDecimal.ZERO) > 0) {
                        Object outstockorg = data[colIdx.get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())];
                        Object outstock = data[colIdx.get(DefaultField.SupplyField.WAREHOUSE.getName())];
                        Object outposition = data[colIdx.get(DefaultField.SupplyField.STOCKLOT.getName())];
                        Store store = new Store(outstockorg, outstock, outposition);
                        // Rows sharing supply org and warehouse add into one pool entry when their
                        // locations match, and a null location on either side matches any location
                        // through Store.equals.
                        ycQty.computeIfAbsent(store, k -> new Qty())
                                .add(supQty);
                    }
                }
            }
        }
    }

    /**
     * Parses the context's current material id; a non-numeric value throws NumberFormatException.
     */
    private long getCurrentMaterial(IMRPEnvProvider ctx) {
        String currentResolveMaterial = ctx.getCurrentResolveMaterial();
        return Long.parseLong(currentResolveMaterial);
    }

    /**
     * Fills defaultOrgMap and allocOrgs from enabled default-organization records in status C that
     * were created by the run's requirement organizations.
     */
    private void initDefaultOrgMap(IMRPEnvProvider ctx) {
        defaultOrgMap = new HashMap<>();
        HashSet<String> requirorgs = ctx.getRequirorgs();
        Set<Long> reqs = requirorgs.stream().map(Long::valueOf).collect(Collectors.toSet());
        String sel = "createorg,callinorg,callinwarehouse,callinlocation,allocplan,issueplan";
        QFilter[] filters = {new QFilter("createorg", "in", reqs),
                new QFilter("enable", "=", true),
                new QFilter("status", "in", "C")};
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".initDefaultOrgMap",
                "fmm_defaultorg", sel, filters, null)) {
            // Positional reads 0 to 3 follow the select list order createorg, callinorg,
            // callinwarehouse, callinlocation; a later record for the same createorg replaces an
            // earlier one in the map.
            for (Row d : ds) {
                Long createorg = d.getLong("createorg");
                defaultOrgMap.put(
                        createorg,
                        new DefaultOrg(d.getLong(0), d.getLong(1), d.getLong(2), d.getLong(3)));
                // Only organizations whose record has allocplan set get documents, because
                // getAllocList filters on this set.
                if (d.getBoolean("allocplan")) {
                    allocOrgs.add(createorg);
                }
            }
        }
    }

    /**
     * Supply priority wins when present, else the strategy priority level; for example (3, 5)
     * gives 3.0 and (null, 5) gives 5.0.
     */
    private double getPriority(Object supplyPriority, Object priorityLevel) {
        Object result = supplyPriority == null ? priorityLevel : supplyPriority;
        return Double.parseDouble(result.toString());
    }

    /**
     * Records one pair and adds its supply quantity to the pool for its store, so pack rounding
     * can draw on quantity already assigned to requirements as well as on free supply.
     */
    public void add(RequireRowData reqRow, RowData supRow) {
        ReqSupData data = new ReqSupData(reqRow, supRow);
        list.add(data);
        Store store = new Store(data.supOrg, data.supHouse, data.supLocation);
        ycQty.computeIfAbsent(store, k -> new Qty())
                .add(data.supQty);
    }


    /**
     * 计算最小包装数并设置进单据数量字段
     */
    protected void calculateMiniPack() {
        if (!isMinPack) {
            return;
        }
        //对每一行调拨 优先考虑本行供给可用量
        //如果供给不够 按优先级遍历其他供给仓
        //都不满足则移除该行

        Map<Long, List<Store>> requireToStores = getReqToStores();
        // An explicit iterator lets pairs that no store can cover be removed during the loop.
        Iterator<ReqSupData> iterator = list.iterator();
        outer:
        while (iterator.hasNext()) {
            ReqSupData plan = iterator.next();
            BigDecimal reqQty = plan.supQty;
            long reqOrg = plan.reqOrg;
            Store store = new Store(plan.supOrg, plan.supHouse, plan.supLocation);
            // Candidate stores for the requirement org, in ascending priority; an org with no
            // relations gets an empty list, so all its pairs are removed.
            List<Store> reqStores = requireToStores.getOrDefault(reqOrg, Collections.emptyList());
            // contains uses Store.equals, so a pair without a location matches a listed store of
            // the same org and warehouse, and the other way round.
            boolean contains = reqStores.contains(store);
            if(contains){
                Qty qty = ycQty.get(store);
                // The pair's own store is tried first; on success its source stays unchanged and
                // only the quantity is rounded.
                BigDecimal newQty = getMinPackage(reqQty, minPackQty, qty);
                if (newQty.compareTo(BigDecimal.ZERO) > 0) {
                    plan.supQty = newQty;
                    continue;
                }
            }
            // Fallback in priority order; the first store that yields a positive pack quantity
            // becomes the new source, and that store's pool is reduced.
            for(Store otherStore : reqStores) {
                Qty qty = ycQty.get(otherStore);
                if (qty == null) {
                    continue;
                }
                BigDecimal newQty = getMinPackage(reqQty, minPackQty, qty);
                if (newQty.compareTo(BigDecimal.ZERO) > 0) {
                    plan.supQty = newQty;
                    plan.supOrg = otherStore.supplyOrg;
                    plan.supHouse = otherStore.stock;
                    plan.supLocation = otherStore.position;
                    continue outer;
                }
            }
            // No candidate store holds even one pack, so no document is made for this pair.
            iterator.remove();
        }
    }

    /**
     * 更新qty可用量并返回最小包装qty
     */
    private BigDecimal getMinPackage(BigDecimal reqQty, BigDecimal minpackqty, Qty qty) {
        if(!qty.largeOrEql(minpackqty)) {
            return BigDecimal.ZERO;
        }

        // Rounds the request up to whole packs; 23 divided by 10 rounds up to 3, and 3 times 10
        // gives 30.
        BigDecimal upQty = reqQty.divide(minpackqty, 0, BigDecimal.ROUND_CEILING).multiply(minpackqty);
        if (qty.largeOrEql(upQty)) {
            qty.subtract(upQty);
            return upQty;
        }else{
            // The pool cannot cover the rounded-up amount, so every whole pack still in it is
            // taken; that is at least one pack because of the first check.
            BigDecimal downQty = qty.qty.divide(minpackqty, 0, BigDecimal.ROUND_FLOOR).multiply(minpackqty);
            qty.subtract(downQty);
            return downQty;
        }
    }

    /**
     * 需求组织和库存组织的关系
     */
    private Map<Long, List<Store>> getReqToStores() {
        Map<Long, List<Store>> requireToStores = new HashMap<>();
        HashMap<String, SupplyStruct> priorityRelations = ctx.getPriorityRelations();
        for(Map.Entry<String, SupplyStruct> entry : priorityRelations.entrySet()){
            String reqOrg = entry.getKey();
            SupplyStruct value = entry.getValue();
            for (Map.Entry<String, InvSupplyStruct> structEntry: value.getInvSupplys().entrySet()) {
                String supOrg = structEntry.getKey();
                List<InvWareHouseStruct> invWareHouses = structEntry.getValue().getInvWareHouses();
                for(InvWareHouseStruct invWareHouse : invWareHouses) {
                    String warehouseId = invWareHouse.getWarehouseId();
                    String locationId = invWareHouse.getLocationId();
                    BigDecimal priority = invWareHouse.getPriority();
                    if(priority.doubleValue() < 99){
                        // Blank warehouse or location ids become null in the Store, and a null
                        // location then matches any location.
                        requireToStores.computeIfAbsent(Long.valueOf(reqOrg), k -> new ArrayList<>())
                                .add(new Store(supOrg, warehouseId, locationId, priority));
                    }
                }
            }
        }
        for (List<Store> value : requireToStores.values()) {
            value.sort((a,b) -> a.priority.compareTo(b.priority));
        }
        return requireToStores;
    }

    /**
     * Refreshes the shared timestamp and applies pack rounding before documents are built, so
     * saved quantities and outgoing stores reflect it; returns the number of documents saved.
     */
    public int save() {
        now = new Date();
        calculateMiniPack();
        return saveAllocDyns();
    }

    /**
     * 生成调拨计划并填充各字段
     */
    protected List<DynamicObject> getAllocDyns() {
        List<DynamicObject> result = new ArrayList<>(16);
        // Only pairs whose requirement org is flagged for allocation become documents.
        Collection<ReqSupData> allocs = getAllocList();
        if (allocs.isEmpty()) {
            return result;
        }
        final DynamicObjectType type = EntityMetadataCache.getDataEntityType(KEY_ENTITY_ALLOC);
        for (ReqSupData alloc : allocs) {
            DynamicObject allocDyn = createAllocDyn(alloc, type);
            //将单据添加到集合中
            result.add(allocDyn);
        }
        //按组织批量获取单据编号
        Map<String, List<DynamicObject>> orgPlansMap =
                result.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("org")));
        // Documents are grouped by org for the code rule; each group passes its first document,
        // the org key and the group size to get a batch of numbers.
        for (Map.Entry<String, List<DynamicObject>> entry : orgPlansMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            if (values.size() == 0) {
                continue;
            }
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(KEY_ENTITY_ALLOC, values.get(0), entry.getKey(),
                    entry.getValue().size());
            // Numbers are assigned in order, up to the shorter of the two lengths.
            if (numbers.length > 0) {
                for (int i = 0; i < values.size() && i < numbers.length; i++) {
                    values.get(i).set("billno", numbers[i]);
                }
            } else {
                // 编码规则未返回编号时生成随机编号
                for (DynamicObject value : values) {
                    // The fallback bill number is ALLOC_ followed by the first eight characters of
                    // a random UUID, so it is random rather than sequential.
                    UUID uuid = UUID.randomUUID();
                    String substring = uuid.toString().substring(0, 8);
                    value.set("billno", "ALLOC_" + substring);
                }
            }
        }
        return result;
    }

    /**
     * Collects into a LinkedHashSet to keep insertion order; ReqSupData does not override equals,
     * so pairs with equal values are all kept.
     */
    private Collection<ReqSupData> getAllocList() {
        return list.stream()
                .filter(x -> allocOrgs.contains(x.reqOrg))
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
    }

    /**
     * 保存调拨计划到数据库
     * @return 保存的单据数
     */
    protected int saveAllocDyns() {
        // When the plan model disables allocation, nothing is built or saved and zero is returned.
        if (!isAlloc) {
            return 0;
        }
        List<DynamicObject> allocDyns = getAllocDyns();
        // The count is the length of the array the save service returns.
        Object[] aps = SaveServiceHelper.save(allocDyns.toArray(new DynamicObject[0]));
        return aps.length;
    }

    /**
     * Shared timestamp for bill, create, modify and audit dates of every document in one save.
     */
    private Date now = new Date();

    /**
     * Maps one pair to a document. Requested quantities come from the supply quantity field that
     * addMappings wrote on the requirement row, planned quantities from the possibly rounded pair
     * quantity, and the outgoing org, warehouse and location from the pair, which
     * calculateMiniPack may have changed.
     */
    private DynamicObject createAllocDyn(ReqSupData data, DynamicObjectType type) {
        RequireRowData reqRow = data.reqRow;
        RowData supRow = data.supRow;
        final DynamicObject ap = (DynamicObject) type.createInstance();
        Object reqOrg = reqRow.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        Object reqDate = reqRow.getValue(DefaultField.RequireField.DATE.getName());
        BigDecimal planQty = data.supQty;
        BigDecimal oriReqQty = reqRow.getBigDecimal(DefaultField.RequireField.__SUPPLY_QTY__.getName());
        Object configCode = reqRow.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
        Object trackNumber = reqRow.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
        ap.set("configuredcode", configCode);
        ap.set("tracknumber", trackNumber);
        ap.set("status", "A");
        ap.set("billstatus", "C");
        ap.set("source","B");
        ap.set("billdate", now);
        ap.set("org", reqOrg);
        ap.set("requestdate", reqDate);
        long mtId = mt.getLong("id");
        long unitBaseId = mt.getLong("baseunit_id");
        // Stock unit is the inventory unit when inventory info exists, otherwise the base unit.
        long unitId = mtVentoryInfo == null ? unitBaseId : mtVentoryInfo.getLong("inventoryunit_id");
        long unitAuxId = mt.getLong("auxptyunit_id");
        ap.set("materiel", mtVentoryInfo == null ? null : mtVentoryInfo.getLong("id"));
        ap.set("stockunitid", unitId );
        ap.set("materialunitid",unitBaseId);
        ap.set("auxunitid",unitAuxId);
        ap.set("requestbaseqty", oriReqQty);
        // Base quantities are converted into stock and auxiliary units by multiplying with the
        // base-to-target rate that AllocUtil returns for this material.
        ap.set("requestqty",AllocUtil.getUnitRateConvert(mtId,unitBaseId,unitId).multiply(oriReqQty));
        ap.set("requestauxqty",AllocUtil.getUnitRateConvert(mtId,unitBaseId,unitAuxId).multiply(oriReqQty));
        ap.set("mplanbaseqty",planQty);
        ap.set("mplanqty",AllocUtil.getUnitRateConvert(mtId,unitBaseId,unitId).multiply(planQty));
        ap.set("mplanauxqty",AllocUtil.getUnitRateConvert(mtId,unitBaseId,unitAuxId).multiply(planQty));
        setAllocInstock(reqRow, supRow, ap);
        ap.set("outstockorg", data.supOrg);
        ap.set("outwarehouse", data.supHouse);
        ap.set("outlocation", data.supLocation);
        setOwner(reqRow, ap);
        // Creator, modifier and auditor are all the current user, and all their dates use the
        // shared timestamp.
        Long userId = RequestContext.get().getCurrUserId();
        ap.set("creator", userId);
        ap.set("createtime", now);
        ap.set("modifier", userId);
        ap.set("modifytime", now);
        ap.set("auditor", userId);
        ap.set("auditdate", now);
        ap.set("org", reqOrg);
        // The upstream bill tag is the requirement's bill id, or a comma list when its bill entry
        // has merged bills in the cache.
        ap.set("upperbillid_tag",getSrcBillIds(ctx,reqRow.getValue(DefaultField.RequireField.BILLID.getName()),reqRow.getValue(DefaultField.RequireField.BILLENTRYID.getName())));
        return ap;
    }

    /**
     * 设置调拨货主类型和货主
     *   如果需求行的ALLOCSRC为0，则货主类型是组织，货主为生产组织对应的核算组织
     *   如果是1，则根据分录内码查询源单，带出源单的货主类型和货主
     */
    private void setOwner(RequireRowData reqRow, DynamicObject ap) {
        // Owner fields stay unset for any other source value, and also when the production org is
        // zero.
        String src = reqRow.getString("ENTRYENTITY.ALLOCSRC");
        if("0".equals(src)){
            Long orgId = reqRow.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());

            if (orgId != 0L) {
                // The owner is the accounting organization that AllocUtil maps from the production
                // organization.
                Long produceOrg = AllocUtil.getAccountOrgByProduceOrg(orgId);
                ap.set("supplymode", "bos_org");
                ap.set("supplierid", produceOrg);
            }
        }else if ("1".equals(src)) {
            Long billEntryId = reqRow.getLong(DefaultField.RequireField.BILLENTRYID.getName());
            // The owner is copied from the manufacturing stock entry whose id equals the
            // requirement's bill entry id; nothing is set when no row is found.
            QFilter filter = new QFilter("stockentry", "=", billEntryId);
            DynamicObject dyn = QueryServiceHelper.queryOne("pom_mftstock", "stockentry.supplymode,stockentry.supplierid",
                    new QFilter[]{filter});
            if (dyn != null) {
                Object mode = dyn.get("stockentry.supplymode");
                Object supply = dyn.get("stockentry.supplierid");
                ap.set("supplymode", mode);
                ap.set("supplierid", supply);
            }
        }
    }

    /**
     * A default-organization record for the requirement org with a non-zero receiving org
     * overrides receiving org, warehouse and location; otherwise they come from the requirement
     * row's entry fields.
     */
    protected void setAllocInstock(RequireRowData reqRow, RowData supRow, DynamicObject dyn) {
        Long reqOrg = reqRow.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        DefaultOrg defaultOrg = defaultOrgMap.get(reqOrg);
        if(defaultOrg == null || defaultOrg.callinorg == 0){
            dyn.set("instockorg", reqRow.getValue("ENTRYENTITY.INSTOCKORG"));
            dyn.set("inwarehouse", reqRow.getValue("ENTRYENTITY.INSTOCK"));
            dyn.set("inlocation", reqRow.getValue("ENTRYENTITY.INPOSITION"));
            return;
        }
        dyn.set("instockorg", defaultOrg.callinorg);
        dyn.set("inwarehouse", defaultOrg.callinwarehouse);
        dyn.set("inlocation", defaultOrg.callinlocation);
    }

    /**
     * Reads merged-bill JSON cached under allocationMergeBills, keyed by billid_billentryid. For a
     * list 101_1, 102_5 the result is 101,102, the part before the first underscore of each
     * element joined by commas. With no cache or no entry for the key, the bill id itself is
     * returned.
     */
    private String getSrcBillIds(IMRPEnvProvider ctx, Object billid, Object billentryid) {
        String mergeBillsJson = MRPCacheManager.getInst().getData(ctx, "allocationMergeBills");
        if (mergeBillsJson != null) {
            Map<String,List<String>> mergeBills = (Map<String,List<String>>) JSON.parseObject(mergeBillsJson,Map.class);
            String key = billid+"_"+billentryid;
            List<String> mergedBills = mergeBills.get(key);
            if ( mergedBills != null) {
                StringBuilder billIds = new StringBuilder();
                for (String s : mergedBills) {
                    if (billIds.length() > 0) {
                        billIds.append(',');
                    }
                    billIds.append(s.split("_")[0]);
                }
                return billIds.toString();
            }
        }
        return billid.toString();
    }

    /**
     * For each mapping, collects qualifying supply rows as pairs and writes the requirement's
     * supply quantity field, which createAllocDyn later uses as the requested base quantity.
     */
    public void addMappings(List<DataBalanceTable.RSMapping> mappings) {
        for (DataBalanceTable.RSMapping mapping : mappings) {
            RequireRowData reqRow = mapping.getRequire();
            // Starts at the requirement quantity and grows by each qualifying supply quantity;
            // quantity 100 with supplies 30 at priority 5 and 20 at priority 120 ends at 130.
            BigDecimal remainReqQty = reqRow.getBigDecimal(DefaultField.RequireField.QTY.getName());
            List<RowData> supRows = mapping.getSupplys();
            // Merged requirements, and mappings without supplies or occupations, yield no pairs,
            // but the field is still written with the plain requirement quantity.
            if (reqRow.getValue(DefaultField.RequireField.__IS_MERGE_.getName()) == null && supRows != null
                    && reqRow.getOccupys() != null) {
                for (RowData supRow : supRows) {
                    BigDecimal sQty = supRow.getBigDecimal(DefaultField.SupplyField.QTY.getName());
                    // 供给优先级和策略优先级，取有值的那个值
                    Double supPriority = supRow.getDouble(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName());
                    Double supLevel =  supRow.getDouble(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName());
                    // Falls back to the priority level, then to 0 when neither is set, so a supply
                    // with no priority passes the priority test.
                    double priority = supPriority != null ? supPriority : supLevel != null ? supLevel : 0;
                    if (priority < 99 && sQty.compareTo(BigDecimal.ZERO) > 0) {
                        add(reqRow, supRow);
                        remainReqQty = remainReqQty.add(sQty);
                    }
                }
            }
            reqRow.update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), remainReqQty);
        }
    }

    private static final String MATERIALINVENTORYINFO = "bd_materialinventoryinfo";
    private static final String MATERIAL = "bd_material";
    /**
     * Set from the plan model; when false, saveAllocDyns returns 0.
     */
    private boolean isAlloc;
    /**
     * Requirement orgs whose default-org record has allocplan set.
     */
    private Set<Long> allocOrgs = new LinkedHashSet<>(4);
    /**
     * Default receiving settings by creating org id, filled in initDefaultOrgMap.
     */
    private Map<Long, DefaultOrg> defaultOrgMap;

    /**
     * Mutable quantity held in the pool map, so reductions made by getMinPackage persist across
     * pairs.
     */
    private static class Qty {
        BigDecimal qty = BigDecimal.ZERO;
        Qty(){}

        void add(BigDecimal b) {
            qty = qty.add(b);
        }
        void subtract(BigDecimal b) {
            qty = qty.subtract(b);
        }
        boolean largeOrEql(BigDecimal q) {
            return qty.compareTo(q) >= 0;
        }
    }

    /**
     * Key for the pool and the candidate lists: supply org, warehouse and optional location.
     * hashCode leaves out location, so stores equal through a null location share a hash bucket.
     * priority is set only by the string constructor and is used only for sorting candidates.
     */
    private static class Store{
        private Long supplyOrg;
        private Long stock;
        private Long position;
        private BigDecimal priority;

        public Store(Object supplyOrg, Object stock, Object position) {
            this.supplyOrg = (Long) DataType.convertValue(DataType.LongType, supplyOrg) ;
            this.stock = (Long) DataType.convertValue(DataType.LongType, stock);
            this.position = (Long) DataType.convertValue(DataType.LongType, position);
            // Zero warehouse or location ids are stored as null, so a zero location matches any
            // location in equals.
            this.stock = this.stock == 0 ? null : this.stock;
            this.position = this.position == 0 ? null : this.position;
        }

        public Store(String supOrg, String warehouseId, String locationId, BigDecimal priority) {
            this.supplyOrg = Long.valueOf(supOrg);
            this.stock = warehouseId == null || warehouseId.trim().equals("") ? null : Long.valueOf(warehouseId);
            this.position = locationId == null || locationId.trim().equals("") ? null : Long.valueOf(locationId);
            this.priority = priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {return true;}
            if (o == null || getClass() != o.getClass()) {return false;}
            Store store = (Store)o;
            return Objects.equals(supplyOrg, store.supplyOrg) && Objects.equals(stock, store.stock) &&
                    //考虑请求是 position为空
                    (store.position == null || position == null || Objects.equals(position, store.position));
        }

        @Override
        public int hashCode() {
            return Objects.hash(supplyOrg, stock);
        }
    }

    /**
     * One requirement-supply pair. Org, quantity and location are copied from the rows on
     * creation; calculateMiniPack overwrites supQty and the supply fields, and documents read
     * these copies rather than supRow.
     */
    public static class ReqSupData {
        RequireRowData reqRow;
        RowData supRow;
        Long reqOrg;
        BigDecimal supQty;
        Long supOrg;
        Long supHouse;
        Long supLocation;

        ReqSupData(RequireRowData reqRow, RowData supRow) {
            this.reqRow = reqRow;
            this.supRow = supRow;
            this.reqOrg = reqRow.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            this.supQty = supRow.getBigDecimal(DefaultField.SupplyField.QTY.getName());
            this.supOrg = supRow.getLong(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
            this.supHouse = supRow.getLong(DefaultField.SupplyField.WAREHOUSE.getName());
            this.supLocation = supRow.getLong(DefaultField.SupplyField.STOCKLOT.getName());
        }
    }

    /**
     * 需求组织对应的默认取值
     */
    public static class DefaultOrg{
        public final long createorg;
        /**
         * A callinorg of zero makes setAllocInstock fall back to the requirement row's receiving
         * fields.
         */
        public final long callinorg;
        public final long callinwarehouse;
        public final long callinlocation;

        public DefaultOrg(long createorg, long callinorg, long callinwarehouse, long callinlocation) {
            this.createorg = createorg;
            this.callinorg = callinorg;
            this.callinwarehouse = callinwarehouse;
            this.callinlocation = callinlocation;
        }
    }


}
