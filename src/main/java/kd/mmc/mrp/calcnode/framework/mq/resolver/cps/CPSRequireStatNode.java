/*
 * Runs kit trials for one requirement. calcUsageStats undoes the previous trial; kit then works
 * out how much of a target quantity can be assembled. It draws on the chosen supply first, then
 * through kitChildren and take on child supplies from sortedSupplys, on in-process order material
 * lines (orderChildren) and on BOM explosions (bomChildren, createChildrenStruct). Each supply is
 * tracked by a CPSSupplyStatNode kept in usedSupplys, and every node consumed is recorded in
 * touched so that doRollback can undo a trial and finish can commit the last one. Callers pass
 * their maps through initialize before the first trial.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 齐套：一个需求（顶层需求行，可指定一个供给）的可齐套数量试算。
 * 试算数量 q 时，需求取用指定供给 q；供给为在制单据时，单据的用料行（SUPPLYBILLID 为单据分录）各需 q x 单位用量
 * （定量用料为其用量）；未指定供给时按需求物料的BOM子项计算。子项依次取用剩余的同物料供给（库存在先、日期早的在先），
 * 取用在制单据时再按该单据的用料行逐层计算，仍不足且为有BOM的自制件时按其BOM子项逐层计算；
 * 可齐套数量为各子项可满足的父项数量的最小值（不超过 q）。试算的消耗可撤销（doRollback），finish 时计入供给的使用。
 */
public class CPSRequireStatNode {

    /** 定量用料的用量类型 */
    private static final String FIXED_QTY = "B";

    /**
     * Registered in statsCache4MFT when non-empty, and shown by toString.
     */
    private final String key;
    private final int topRowIdx;
    private final RequireRowData reqData;
    private final int reqRowIdx;
    /**
     * Supply row given to the requirement. A negative value means none, and the requirement's own
     * BOM is exploded instead. take never lets children draw this row.
     */
    private final int supplyRowIdx;
    /**
     * Level of the requirement: children are kitted at llc + 1, and each deeper step adds one.
     */
    private final int llc;
    private final int level;

    /**
     * Used for BOM lookup and date calculation; bomChildren creates a new step when this is unset.
     */
    private MRPMDependentReqNewStep dateUtil;
    /**
     * Replaced in initialize by the caller's map. Nodes are found by supply row index and created
     * with the supply's QTY as maximum.
     */
    private Map<Integer, CPSSupplyStatNode> usedSupplys = new HashMap<>();
    private Map<String, List<Integer>> bomChildrenCache = new HashMap<>();
    private Map<Integer, Boolean> existKeyPartMap = new HashMap<>();

    private IMRPEnvProvider ctx;
    /**
     * Supply nodes consumed by the current trial, in consumption order; doRollback and finish both
     * clear it.
     */
    private final Set<CPSSupplyStatNode> touched = new LinkedHashSet<>();
    /** 试算中各供给被哪些子项取用 */
    private final Map<Integer, Set<String>> takers = new HashMap<>();
    /** 按BOM展开的子项，按父项物料（及行）缓存 */
    private final Map<String, List<RequireRowData>> bomChildren = new HashMap<>();
    private boolean conflict;
    private Long cpsDate;
    private boolean wayFullSet;

    public CPSRequireStatNode(String key, int topRowIdx, RequireRowData reqData, int reqRowIdx, int supplyRowIdx, int llc, int level) {
        this.key = key;
        this.topRowIdx = topRowIdx;
        this.reqData = reqData;
        this.reqRowIdx = reqRowIdx;
        this.supplyRowIdx = supplyRowIdx;
        this.llc = llc;
        this.level = level;
    }

    public void setDateUtil(MRPMDependentReqNewStep dateUtil) {
        this.dateUtil = dateUtil;
    }

    public void initialize(Map<String, CPSRequireStatNode> statsCache4MFT, Map<String, CPSRequireStatNode> statsCache4BOM, Map<Object, Object> extra,
            Map<Integer, CPSSupplyStatNode> usedSupplys, Map<String, Integer> bomCache, Map<String, List<Integer>> bomChildrenCache,
            StringBuilder keyBuffer, Map<Integer, Boolean> existKeyPartMap) {
        this.usedSupplys = usedSupplys;
        this.bomChildrenCache = bomChildrenCache;
        this.existKeyPartMap = existKeyPartMap;
        // Only a non-empty key registers this node.
        if (key != null && !key.isEmpty()) {
            statsCache4MFT.put(key, this);
        }
    }

    public int getTopRowIdx() {
        return topRowIdx;
    }

    public int getSupplyRowIdx() {
        return supplyRowIdx;
    }

    /** 齐套日期：取用的子项供给中最晚的日期（没有子项时为取用的需求供给的日期） */
    public Long getCPSDate() {
        return cpsDate;
    }

    /** 在途齐套：子项取用了非库存供给 */
    public boolean isWayFullSet() {
        return wayFullSet;
    }

    /** 最近的试算中有供给被多个子项取用（可齐套数量不随试算数量线性变化） */
    public boolean isConflict() {
        return conflict;
    }

    /**
     * 关键件：子项中有关键件（__IS_KEYPART__）时需求存在关键件；子项的 __EXIST_KEYPART__ 为它是否关键件
     */
    public void targetKeyPart(KDCloudCPSEnv ctx, BigDecimal qty, List<RequireRowData> bomChildren, RequireRowData reqData) {
        // A missing __IS_KEYPART__ counts as false. The result is stored on the parent row and in
        // existKeyPartMap under its row index, which createChildrenStruct reads for later children
        // of that row. Rows outside the table all have index -1 and share one entry.
        boolean exist = false;
        for (RequireRowData child : bomChildren) {
            boolean keyPart = MRPUtil.convert(child.getValue(RequireField.__IS_KEYPART__.getName()), Boolean.FALSE);
            child.update(RequireField.__EXIST_KEYPART__.getName(), keyPart);
            exist |= keyPart;
        }
        reqData.update(RequireField.__EXIST_KEYPART__.getName(), exist);
        existKeyPartMap.put(reqData.getRowIdx(), exist);
    }

    /**
     * 试算齐套 targetQty（先撤销上次试算）：返回不超过它的可齐套数量，并按该数量试算消耗供给
     */
    public BigDecimal calcUsageStats(KDCloudCPSEnv ctx, BigDecimal targetQty, BigDecimal prevQty, Object unused, Integer supplyIdx) {
        this.ctx = ctx;
        // The previous trial is undone so its consumption does not lower the free quantities seen
        // now.
        doRollback();
        BigDecimal qty = kit(targetQty);
        // When less than the target can be kitted, the first pass consumed child supplies for the
        // whole target, so it is undone and the smaller quantity is tried again. If the retry also
        // falls short, conflict is set. Example: a target of 10 kits 6, a retry with 6 kits 5, and
        // the result is 5 with conflict.
        if (qty.compareTo(targetQty) < 0) {
            doRollback();
            BigDecimal again = kit(qty);
            conflict |= again.compareTo(qty) < 0;
            qty = again;
        }
        return qty;
    }

    /** 撤销试算的消耗 */
    public void doRollback() {
        // takers is reset together with the nodes, so conflict detection starts fresh.
        touched.forEach(CPSSupplyStatNode::rollback);
        touched.clear();
        takers.clear();
    }

    /** 按最终数量计入供给的使用（最后一次试算即为该数量） */
    public void finish(IMRPEnvProvider ctx, BigDecimal finalQty) {
        // A null, zero or negative final quantity undoes the trial first, leaving nothing to
        // commit. Otherwise the last trial's consumption is committed as it stands, so the
        // caller's last trial must have been for finalQty.
        if (finalQty == null || finalQty.signum() <= 0) {
            doRollback();
        }
        touched.forEach(CPSSupplyStatNode::finish);
        touched.clear();
        takers.clear();
    }

    /**
     * Resets the per-trial flags and bounds the target by the given supply's free quantity. It
     * then builds children: the order's material lines when that supply is an in-process order, or
     * the requirement's BOM when there is no given supply. It kits the children and, when anything
     * is kittable, consumes the given supply for the result.
     */
    private BigDecimal kit(BigDecimal target) {
        conflict = false;
        wayFullSet = false;
        cpsDate = null;
        // A zero or negative target kits nothing.
        if (target.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        SupplymentDataTable sups = ctx.supplyDatas();
        BigDecimal qty = target;
        List<RequireRowData> children;
        CPSSupplyStatNode topNode = null;
        if (supplyRowIdx >= 0) {
            topNode = node(supplyRowIdx);
            // Example: a target of 10 with 4 free on the given supply bounds the trial to 4.
            qty = qty.min(topNode.getFreeQty(MRPUtil.toBigDecimal(sups.getValue(SupplyField.QTY.getName(), supplyRowIdx))));
            // A given supply that is not in process has no children, so its free quantity alone
            // decides.
            children = MRPUtil.convert(sups.getValue(SupplyField.ISONWORK.getName(), supplyRowIdx), Boolean.FALSE)
                    ? orderChildren(supplyRowIdx) : new ArrayList<>();
        } else {
            children = bomChildren(reqData, qty);
            // Without a given supply and without BOM children there is nothing to kit, so the
            // answer is 0.
            if (children.isEmpty()) {
                return BigDecimal.ZERO;
            }
        }
        if (qty.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        if (!children.isEmpty()) {
            // Children start one level below the requirement with an empty chain.
            qty = kitChildren(qty, children, llc + 1, "", supplyRowIdx);
        }
        // The given supply is consumed after the children, for the final and possibly reduced
        // quantity.
        if (topNode != null && qty.signum() > 0) {
            topNode.consume(CPSSupplyStatNode.BOM, String.valueOf(topRowIdx), llc + CPSSupplyStatNode.SEP + path(qty, reqData, supplyRowIdx), qty, reqData);
            touched.add(topNode);
            // The given supply's date is used only when no child supply set a date.
            if (cpsDate == null) {
                cpsDate = sups.getValue(SupplyField.DATE.getName(), supplyRowIdx);
            }
        }
        return qty;
    }

    /** 子项按父项数量 qty 取用供给，返回子项都能满足的父项数量（不超过 qty） */
    private BigDecimal kitChildren(BigDecimal qty, List<RequireRowData> children, int childLlc, String chain, int orderSupplyIdx) {
        BigDecimal supported = qty;
        for (RequireRowData child : children) {
            // In key-part mode, only children marked __EXIST_KEYPART__ constrain or consume
            // anything.
            if (((KDCloudCPSEnv) ctx).isKeyPart() && !MRPUtil.convert(child.getValue(RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                continue;
            }
            BigDecimal unitQty = MRPUtil.toBigDecimal(child.getValue(RequireField.__DEPENDENT_UNIT_QTY__.getName()));
            // A child with a zero unit quantity needs nothing per parent and is skipped.
            if (unitQty.signum() == 0) {
                continue;
            }
            BigDecimal fixScrap = ctx.isScrapRation() ? MRPUtil.toBigDecimal(child.getValue(RequireField.__CHILDFIXSCRAP__.getName())) : BigDecimal.ZERO;
            boolean fixed = FIXED_QTY.equals(child.getValue(RequireField.__CHILDAMTTYPE__.getName()));
            // Need is q times the unit quantity, or just the unit quantity for a fixed-quantity
            // line, plus the fixed scrap when scrap ration is on.
            BigDecimal need = (fixed ? unitQty : qty.multiply(unitQty)).add(fixScrap);
            BigDecimal covered = take(child, need, childLlc, chain, orderSupplyIdx);
            // Example: parent 10, unit 2, scrap 1 gives a need of 21. If only 16 is covered, the
            // child supports (16 − 1) / 2 = 7.5, rounded down to 7 parents. A fixed line that
            // falls short supports 0.
            if (covered.compareTo(need) < 0) {
                BigDecimal childQty = fixed ? BigDecimal.ZERO
                        : covered.subtract(fixScrap).max(BigDecimal.ZERO).divide(unitQty, 0, RoundingMode.DOWN);
                // The result is the minimum over children, yet later children still take their
                // need for the full qty; calcUsageStats retries to release that surplus.
                supported = supported.min(childQty);
            }
        }
        return supported;
    }

    /**
     * 子项取用供给 need：同物料的供给依次取用；在制单据按其用料行齐套后取用；仍不足的自制件按BOM子项齐套。返回满足的数量
     */
    private BigDecimal take(RequireRowData child, BigDecimal need, int childLlc, String chain, int orderSupplyIdx) {
        SupplymentDataTable sups = ctx.supplyDatas();
        // Identifies this child within its chain for conflict detection; rows outside the table
        // have index -1, so material and chain tell them apart.
        String childKey = child.getRowIdx() + "/" + child.getValue(RequireField.MATERIAL.getName()) + "/" + chain;
        // Rows from the requirement table (index 0 or more) are order material lines: they are
        // booked as DEP with the order's supply on the path. Exploded BOM rows (index -1) are
        // booked as BOM with the taken supply on the path.
        boolean isOrderEntry = child.getRowIdx() >= 0;
        BigDecimal covered = BigDecimal.ZERO;
        for (Integer s : sortedSupplys(child)) {
            if (need.compareTo(covered) <= 0) {
                break;
            }
            // The requirement's own given supply and virtual supplies are never drawn by children.
            if (s == supplyRowIdx || MRPUtil.convert(sups.getValue(SupplyField.__VIRTUAL_SUPPLY__.getName(), s), Boolean.FALSE)) {
                continue;
            }
            CPSSupplyStatNode node = node(s);
            BigDecimal free = node.getFreeQty(MRPUtil.toBigDecimal(sups.getValue(SupplyField.QTY.getName(), s)));
            if (free.signum() <= 0) {
                continue;
            }
            // Takes the free quantity up to what is still missing.
            BigDecimal used = free.min(need.subtract(covered));
            int category = isOrderEntry ? CPSSupplyStatNode.DEP : CPSSupplyStatNode.BOM;
            int pathSupply = isOrderEntry ? orderSupplyIdx : s;
            // An in-process order supply is only as usable as its own material lines allow. used
            // is cut to what they kit one level deeper, and the booking becomes DEP_SUPPLY on this
            // supply.
            if (MRPUtil.convert(sups.getValue(SupplyField.ISONWORK.getName(), s), Boolean.FALSE)) {
                List<RequireRowData> orderChildren = orderChildren(s);
                if (!orderChildren.isEmpty()) {
                    used = kitChildren(used, orderChildren, childLlc + 1, chain, s);
                }
                category = CPSSupplyStatNode.DEP_SUPPLY;
                pathSupply = s;
            }
            if (used.signum() <= 0) {
                continue;
            }
            String levelKey = childLlc + CPSSupplyStatNode.SEP + chain + path(used, child, pathSupply);
            node.consume(category, String.valueOf(topRowIdx), levelKey, used, child);
            touched.add(node);
            // A conflict arises when the same child takes this supply twice in one trial, or when
            // more than one child has taken it.
            if (!takers.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(childKey) || takers.get(s).size() > 1) {
                conflict = true;
            }
            Long date = sups.getValue(SupplyField.DATE.getName(), s);
            // cpsDate keeps the latest date of any supply taken.
            if (date != null && (cpsDate == null || date > cpsDate)) {
                cpsDate = date;
            }
            // Any supply not flagged as storage data makes the kit in-transit.
            wayFullSet |= !MRPUtil.convert(sups.getValue(SupplyField.ISSTORAGEDATA.getName(), s), Boolean.FALSE);
            covered = covered.add(used);
        }
        BigDecimal rest = need.subtract(covered);
        // The shortfall of a child that is not itself an in-process line is exploded into its BOM
        // children, which are kitted for the missing quantity; what they support is added to
        // covered.
        if (rest.signum() > 0 && !MRPUtil.convert(child.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE)) {
            List<RequireRowData> grandChildren = bomChildren(child, rest);
            if (!grandChildren.isEmpty()) {
                // The chain grows by this child's path so that keys at deeper levels stay distinct
                // for each branch.
                String childChain = chain + path(rest, child, -1) + CPSSupplyStatNode.SEP;
                covered = covered.add(kitChildren(rest, grandChildren, childLlc + 1, childChain, -1));
            }
        }
        return covered;
    }

    /**
     * Finds candidate supplies for the child and passes them through isUseEnableOrder. Unless fast
     * search mode is on, they are then ordered by supply-org priority under the plan strategy and
     * by SupplySortComparator. Reserve ordering is applied last in every case.
     */
    private List<Integer> sortedSupplys(RequireRowData child) {
        SupplymentDataTable sups = ctx.supplyDatas();
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, child, ctx);
        MRPUtil.isUseEnableOrder(ctx, sups, supplys, child);
        if (!(Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE)) {
            Object strategyId = child.getValue(RequireField.PLAN_STRATEGY.getName());
            supplys = sups.sortByPriority(child.getString(RequireField.SUPPLYORGUNIT.getName()), supplys,
                    strategyId == null ? null : String.valueOf(strategyId));
            supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
        }
        return sups.sortSupplyByReserve(ctx, supplys, child);
    }

    /** 在制单据（供给行）的用料行：SUPPLYBILLID 为单据分录的需求行；没有单位用量的按用料数量 / 单据数量计算 */
    private List<RequireRowData> orderChildren(int orderSupplyIdx) {
        RequirementDataTable reqs = ctx.requireDatas();
        SupplymentDataTable sups = ctx.supplyDatas();
        Object entryId = sups.getValue(SupplyField.BILLENTRYID.getName(), orderSupplyIdx);
        // No entry id means the order has no material lines.
        if (entryId == null) {
            return new ArrayList<>();
        }
        ColumnDatas col = reqs.getCol(RequireField.SUPPLYBILLID.getName());
        List<RequireRowData> children = reqs.fetchRow(col.get(entryId));
        BigDecimal orderQty = MRPUtil.toBigDecimal(sups.getValue(SupplyField.ORIGINQTY.getName(), orderSupplyIdx));
        for (RequireRowData child : children) {
            // Example: a line quantity of 50 on an order quantity of 10 gives a unit quantity of
            // 5. Lines that already have a unit quantity keep it. With an order quantity of 0 the
            // unit quantity stays unset. The update is written into the shared requirement rows.
            if (child.getValue(RequireField.__DEPENDENT_UNIT_QTY__.getName()) == null && orderQty.signum() > 0) {
                child.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                        child.getBigDecimal(RequireField.QTY.getName()).divide(orderQty, 12, RoundingMode.HALF_UP));
            }
        }
        return children;
    }

    /** 自制件的BOM子项（生成的需求行），按物料缓存；外购件、没有BOM时为空 */
    private List<RequireRowData> bomChildren(RequireRowData parent, BigDecimal qty) {
        // Keyed by row index and material, so the qty of the first call decides the BOM and dates
        // for every later call with the same key.
        String cacheKey = parent.getRowIdx() + "/" + parent.getValue(RequireField.MATERIAL.getName());
        List<RequireRowData> children = bomChildren.get(cacheKey);
        if (children != null) {
            return children;
        }
        children = new ArrayList<>();
        int attr = MRPUtil.convert(parent.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        MRPMDependentReqNewStep util = dateUtil != null ? dateUtil : new MRPMDependentReqNewStep(ctx);
        // Purchased parts never explode; a findBOM index below 0 means no BOM.
        int bomIdx = attr == MaterialAttribute.PURCHASEDPART.getValue() ? -1 : util.findBOM(parent, qty);
        if (bomIdx >= 0) {
            String bomFID = String.valueOf((Object) ctx.bomDatas().getValue(BOMField.BOMID.getName(), bomIdx));
            List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
            // Dates are calculated on the parent before the children are built, because
            // createChildrenStruct reads the parent's order date.
            util.calcDate(parent, qty);
            for (int j = 0; j < bomIdxs.size(); j++) {
                // Fresh maps are passed for each child, so only children and existKeyPartMap carry
                // results back here.
                createChildrenStruct(util, children, ctx, parent, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                        bomIdxs, bomIdxs.get(j), bomFID, j, false, existKeyPartMap);
            }
            if (((KDCloudCPSEnv) ctx).isKeyPart()) {
                targetKeyPart((KDCloudCPSEnv) ctx, qty, children, parent);
            }
        }
        bomChildren.put(cacheKey, children);
        return children;
    }

    /** 路径：数量、物料、辅助属性、配置号、跟踪号、供给行、需求行 */
    private static String path(BigDecimal qty, RequireRowData req, int supplyIdx) {
        String sep = CPSSupplyStatNode.SEP;
        return qty.stripTrailingZeros().toPlainString() + sep + req.getValue(RequireField.MATERIAL.getName()) + sep
                + MRPUtil.convert(req.getValue(RequireField.MATERIALFLEXPROPS.getName()), "0") + sep
                + MRPUtil.convert(req.getValue(RequireField.CONFIGUREDCODE.getName()), "0") + sep
                + MRPUtil.convert(req.getValue(RequireField.TRACKNUMBER.getName()), "0") + sep + supplyIdx + sep + req.getRowIdx();
    }

    /**
     * One node per supply row, created on first use with the supply's QTY as maximum and reused
     * from usedSupplys after that.
     */
    private CPSSupplyStatNode node(int supplyIdx) {
        return usedSupplys.computeIfAbsent(supplyIdx, k -> {
            CPSSupplyStatNode node = new CPSSupplyStatNode(k);
            node.setMaxQty(MRPUtil.toBigDecimal(ctx.supplyDatas().getValue(SupplyField.QTY.getName(), k)));
            return node;
        });
    }

    /**
     * BOM第 j 个子项（BOM表行 bomIdx）的需求行（不在需求表中，行号 -1）追加到 children：物料、配置号、辅助属性取子项，
     * 单位用量 = 分子 / 分母，日期为父项的下单日期，单据与来源取父项；不在生效期内的子项不展开
     */
    public static void createChildrenStruct(MRPMDependentReqNewStep dateUtil, List<RequireRowData> children, IMRPEnvProvider ctx,
            RequireRowData parent, HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota,
            HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> bomIdxs, int bomIdx,
            String bomFID, int j, boolean flag, Map<Integer, Boolean> existKeyPartMap) {
        BOMStructDataTable bom = ctx.bomDatas();
        // Effective date is the parent's order date, else the parent's own date, else 0.
        Long date = MRPUtil.convert(parent.getValue(RequireField.__ORDER_DATE__.getName()), MRPUtil.convert(parent.getValue(RequireField.DATE.getName()), 0L));
        Long valid = bom.getValue(BOMField.CHILDVALIDDATE.getName(), bomIdx);
        Long invalid = bom.getValue(BOMField.CHILDINVALIDDATE.getName(), bomIdx);
        // A child whose valid date is after the effective date is left out, and so is one whose
        // invalid date is before it; an invalid date of 0 means no end.
        if (valid != null && date < valid || invalid != null && invalid != 0L && date > invalid) {
            return;
        }
        BigDecimal numerator = MRPUtil.convert(bom.getValue(BOMField.QTYNUMERATOR.getName(), bomIdx), BigDecimal.ONE);
        BigDecimal denominator = MRPUtil.convert(bom.getValue(BOMField.QTYDENOMINATOR.getName(), bomIdx), BigDecimal.ONE);
        // Example: numerator 1 and denominator 3 give 0.333333333333 at scale 12; a zero
        // denominator counts as 1.
        BigDecimal unitQty = numerator.divide(denominator.signum() == 0 ? BigDecimal.ONE : denominator, 12, RoundingMode.HALF_UP);
        RequirementDataTable reqs = ctx.requireDatas();
        RequireRowData child = new RequireRowData(null, -1, reqs.getColIdx(), reqs.newRow());
        // Bill, org, date and origin fields are copied from the parent so the child stays tied to
        // the same top demand.
        for (RequireField f : new RequireField[] { RequireField.BILLID, RequireField.BILLENTRYID, RequireField.BILLNUMBER,
                RequireField.BILLENTRYSEQ, RequireField.BILL_ENTITY, RequireField.PRODUCTIONORGUNIT, RequireField.SUPPLYORGUNIT,
                RequireField.CPSDATE, RequireField.TRACKNUMBER, RequireField.ORIGIN_BILLID, RequireField.ORIGIN_BILLENTRYID,
                RequireField.ORIGIN_BILLNUMBER, RequireField.ORIGIN_BILLENTITY, RequireField.ORIGIN_BILLENTRYSEQ }) {
            child.update(f.getName(), parent.getValue(f.getName()));
        }
        child.update(CommonField.__MODEL_NUMBER__.getName(), parent.getValue(CommonField.__MODEL_NUMBER__.getName()));
        Long material = bom.getValue(BOMField.CHILDMATERIAL.getName(), bomIdx);
        child.update(RequireField.MATERIAL.getName(), material);
        child.update(RequireField.CONFIGUREDCODE.getName(), MRPUtil.convert(bom.getValue(BOMField.ENTRYCONFIGUREDCODE.getName(), bomIdx), 0L));
        child.update(RequireField.MATERIALFLEXPROPS.getName(), bom.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName(), bomIdx));
        child.update(RequireField.REPLACEPLAN.getName(), bom.getValue(BOMField.REPLACEPLAN.getName(), bomIdx));
        child.update(RequireField.REPLACEPRIORITY.getName(), bom.getValue(BOMField.REPLACEPRIORITY.getName(), bomIdx));
        child.update(RequireField.DATE.getName(), date);
        child.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(), unitQty);
        // Child quantity is the parent quantity times the unit quantity.
        child.update(RequireField.QTY.getName(), MRPUtil.toBigDecimal(parent.getValue(RequireField.QTY.getName())).multiply(unitQty));
        child.update(RequireField.__BOMID__.getName(), Long.valueOf(bomFID));
        child.update(RequireField.__PARENT_BOMID__.getName(), parent.getValue(RequireField.__BOMID__.getName()));
        // The key-part flag comes from what targetKeyPart recorded for the parent's row index,
        // false when nothing was recorded.
        child.update(RequireField.__EXIST_KEYPART__.getName(), existKeyPartMap.getOrDefault(parent.getRowIdx(), Boolean.FALSE));
        Map<String, Object> info = ctx.getMaterialPlanInfo(String.valueOf(material), String.valueOf((Object) parent.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
        child.update(RequireField.MATERIALATTR.getName(), info == null || info.get("materialattr") == null ? null : String.valueOf(info.get("materialattr")));
        // rQtyMap receives the unit quantity under the child's position j in the BOM list.
        rQtyMap.put(j, unitQty);
        children.add(child);
    }

    @Override
    public String toString() {
        return "CPSRequireStatNode[" + key + ", top " + topRowIdx + ", require " + reqRowIdx + ", supply " + supplyRowIdx + ", level " + level + "]";
    }
}
