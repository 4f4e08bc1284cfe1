/*
 * Computes the result of an MRP simulation bill from the simulation detail rows written under the
 * current run log, then saves the bill. Replacement logs are first reduced to per-demand sets of
 * substitute materials and to per-material replaced and replacing quantities. Detail rows are then
 * grouped per demand source, optionally pruned by ABC class, built into level-numbered trees
 * linked through BOM ids, and walked to mark the path with the earliest order date and to derive
 * order, delivery, promise and suggested dates. A material summary follows; it skips the detail
 * ids the detail pass published under the custom parameter calcentryid, so the detail pass must
 * run first.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.simulationplan.ABCOrgAndDetailEntity;
import kd.mmc.mrp.common.simulationplan.ABCTreeEntity;
import kd.mmc.mrp.common.simulationplan.SimulationEntity;
import kd.mmc.mrp.common.simulationplan.SimulationGroupEntity;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 执行计算模拟数据，生成模拟结果
 */
public class MRPMCalcLongestPath extends AbstractMRPStep {

    // 启用物料辅助属性匹配
    boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);

    public MRPMCalcLongestPath(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getLongestPath();
    }

    /**
     * Runs only when the custom parameter simulationbillid is set; otherwise the step does
     * nothing. Each pass opens its own sub-step log (index 0 for detail, 1 for summary) before it
     * runs. The bill is saved once after both passes, so the cleared and refilled entry
     * collections and the dates synced into entryentity are persisted together.
     */
    @Override
    protected void innerExecute() {
        // 模拟ID
        if (ctx.getCustomParams("simulationbillid") != null) {
            // The loaded bill object is passed to every pass and changed in place; nothing is
            // written until the save below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ctx.getCustomParams("simulationbillid"),
                    "mrp_simulation");
            // 替代数据 Map <需求sourcebillno, Set<替代物料ID>>
            Map<String, Set<Long>> replaceMap = new HashMap<>(16);
            // 替代数量 Map <物料ID+辅助属性, [被替代数量, 替代数量]>
            Map<String, BigDecimal[]> qtyMap = new HashMap<>(16);
            // 获取替代日志数据
            getReplaceData(replaceMap, qtyMap);
            // 计算模拟详情数据
            lr.createSubStepLog(0, ResManager.loadKDString("计算模拟详情数据", "MRPMCalcLongestPath_0",
                    "mmc-mrp-mservice-controlnode"), stepIdx);
            // Must come before the summary, because it stores the excluded detail ids in
            // calcentryid and calcSimulationSummary reads them back.
            calcSimulationDetail(obj, replaceMap);
            lr.saveStepLog(false);

            // 计算物料汇总详情数据
            lr.createSubStepLog(1, ResManager.loadKDString("计算物料汇总详情数据", "MRPMCalcLongestPath_1",
                    "mmc-mrp-mservice-controlnode"), stepIdx);
            calcSimulationSummary(obj, qtyMap);
            lr.saveStepLog(false);
            // Status B, the run log and the current user are set only after both passes have
            // finished without throwing.
            obj.set("runlog", ctx.getRunLog());
            obj.set("simulationstatus", "B");
            obj.set("simulationuser", RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }

    /**
     * Reads every replacement log of the current run log, with its main and replacement entries,
     * and fills the two maps the caller supplies. replaceMap is keyed the same way as the demand
     * groups in calcSimulationDetail: the source number, or billid followed by billentryid when
     * the source number is empty. qtyMap keys join a material id with its auxiliary property id,
     * or with "0" when property matching is off or the property is empty. calcSimulationSummary
     * builds its group keys in the same shape.
     */
    private void getReplaceData(Map<String, Set<Long>> replaceMap, Map<String, BigDecimal[]> qtyMap) {
        String selectFields =
            "id,sourceno,billid,billentryid,material,requireqty,repmaterial,repqty,auxpty,repauxpty,mainentryentity.entrymaterial,mainentryentity.entryqty,mainentryentity.entryauxpty,reqentryentity.entryreqmaterial,reqentryentity.entryreqqty,reqentryentity.entryrepauxpty";
        DynamicObject[] replaceLogs = BusinessDataServiceHelper.load("mrp_replace_log", selectFields,
            new QFilter[] { new QFilter("runlog", "=", ctx.getRunLog().getPkValue()) });
        for (DynamicObject replace : replaceLogs) {
            String reqsourcebillno = "";
            // An empty sourceno falls back to billid + billentryid, e.g. billid 12 and entry 3
            // give "123". This matches the key mergeData builds for rows without reqsourcebillno.
            if ("".equals(replace.getString("sourceno"))) {
                reqsourcebillno = replace.getString("billid") + replace.getString("billentryid");
            } else {
                reqsourcebillno = replace.getString("sourceno");
            }

            DynamicObject material = replace.getDynamicObject("material");
            DynamicObject auxpty = replace.getDynamicObject("auxpty");
            BigDecimal requireqty = replace.getBigDecimal("requireqty");

            DynamicObject repmaterial = replace.getDynamicObject("repmaterial");
            DynamicObject repauxpty = replace.getDynamicObject("repauxpty");
            BigDecimal repqty = replace.getBigDecimal("repqty");

            // There is one set per demand key; a later log for the same demand adds to it, so a
            // substitute id that repeats is stored once.
            Set<Long> set = replaceMap.computeIfAbsent(reqsourcebillno, k -> new HashSet<>());
            set.add(repmaterial.getLong("id"));

            // Example: material 1001 with property 55 gives "100155" when isFlexPropMatch is on,
            // and "10010" when it is off or the property is null.
            String materialKey = material.getString("id")
                + (isFlexPropMatch ? (auxpty == null ? "0" : auxpty.getString("id")) : "0");
            String repMaterialKey = repmaterial.getString("id")
                + (isFlexPropMatch ? (repauxpty == null ? "0" : repauxpty.getString("id")) : "0");

            // Slot 0 sums the replaced (required) quantity of the original material and slot 1 the
            // replacing quantity of the substitute; both start at zero the first time a key is
            // seen.
            BigDecimal[] qtyArr = qtyMap.computeIfAbsent(materialKey, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            qtyArr[0] = qtyArr[0].add(requireqty);
            qtyArr = qtyMap.computeIfAbsent(repMaterialKey, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            qtyArr[1] = qtyArr[1].add(repqty);

            // Main entries add more replaced quantity to slot 0 of their own material key.
            DynamicObjectCollection mainEntrys = replace.getDynamicObjectCollection("mainentryentity");
            for (DynamicObject entry : mainEntrys) {
                material = entry.getDynamicObject("entrymaterial");
                auxpty = entry.getDynamicObject("entryauxpty");
                requireqty = entry.getBigDecimal("entryqty");
                materialKey = material.getString("id")
                    + (isFlexPropMatch ? (auxpty == null ? "0" : auxpty.getString("id")) : "0");
                qtyArr = qtyMap.computeIfAbsent(materialKey, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                qtyArr[0] = qtyArr[0].add(requireqty);
            }
            // Replacement entries add to slot 1 and also register their material in the demand set
            // taken above for this log.
            DynamicObjectCollection replaceEntrys = replace.getDynamicObjectCollection("reqentryentity");
            for (DynamicObject entry : replaceEntrys) {
                repmaterial = entry.getDynamicObject("entryreqmaterial");
                repauxpty = entry.getDynamicObject("entryrepauxpty");
                repqty = entry.getBigDecimal("entryreqqty");
                repMaterialKey = repmaterial.getString("id")
                    + (isFlexPropMatch ? (repauxpty == null ? "0" : repauxpty.getString("id")) : "0");
                qtyArr = qtyMap.computeIfAbsent(repMaterialKey, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                qtyArr[1] = qtyArr[1].add(repqty);
                set.add(repmaterial.getLong("id"));
            }
        }
    }

    // 汇总
    private void calcSimulationSummary(DynamicObject obj, Map<String, BigDecimal[]> qtyMap) {
        // Rebuilds groupentryentity from scratch. Detail rows with positive supply and a non-blank
        // supply bill type are grouped by material plus auxiliary property, and their demand and
        // supply quantities are bucketed by bill entity. Replacement totals from qtyMap are
        // attached, and one summary entry per group is written with its base unit and a derived
        // remaining quantity.
        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("groupentryentity");
        entrys.clear();
        String selectFields =
            "entryentity.id entryid,entryentity.material material,entryentity.materialattr materialattr,entryentity.adjustsuggest adjustsuggest,entryentity.supplybillid supplybillid,entryentity.demandauxpty demandauxpty,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,"
                + "entryentity.demandqty demandqty,entryentity.supplyqty supplyqty,entryentity.demandbillf7 demandbillf7,entryentity.supplybillf7 supplybillf7";
        QFilter logFilter = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        QFilter supplyFilter = new QFilter("entryentity.supplyqty", ">", 0);
        // ' ' is a char literal compared for inequality with the supply bill type; every detail
        // query in this class uses the same filter.
        QFilter typeFilter = new QFilter("entryentity.supplybilltype", "!=", ' ');
        QFilter[] filters = new QFilter[] {logFilter, supplyFilter, typeFilter};
        Set<Long> detailSet = new HashSet<>();
        // Holds the detail ids the detail pass excluded (new collaborative plan details and
        // non-ABC details); when the parameter is absent, the empty set excludes nothing.
        if (ctx.getCustomParams("calcentryid") != null) {
            detailSet = SerializableUtils.fromSerializedString(ctx.getCustomParams("calcentryid"), Set.class);
        }
        Map<String, SimulationGroupEntity> map = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_simulationdetail",
            selectFields, filters, null)) {
            Set<Long> materialSet = new HashSet<>();
            for (Row row : dataSet) {
                Long entryid = row.getLong("entryid");
                if (detailSet.contains(entryid)) {
                    continue;
                }
                Long material = row.getLong("material");
                materialSet.add(material);
                String materialattr = row.getString("materialattr");
                Long demandauxpty = row.getLong("demandauxpty");
                Long configuredcode = row.getLong("configuredcode");
                Long tracknumber = row.getLong("tracknumber");
                String adjustsuggest = row.getString("adjustsuggest");
                // Demand may be null on supply-only rows and then counts as zero; supply is
                // positive because of the filter.
                BigDecimal demandqty = row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");
                BigDecimal supplyqty = row.getBigDecimal("supplyqty");
                String demandbillf7 = row.getString("demandbillf7");
                String supplybillf7 = row.getString("supplybillf7");
                Long supplybillid = row.getLong("supplybillid");
                // Uses the same key shape as qtyMap, so a group gets its replacement totals only
                // when material and property id line up; with matching off, both sides use "0".
                String group = String.valueOf(material) + (isFlexPropMatch ? String.valueOf(demandauxpty) : "0");
                SimulationGroupEntity entity = map.computeIfAbsent(group, k -> new SimulationGroupEntity());
                // The qtyMap values are assigned rather than added, so setting the same totals on
                // every row of a group has the same effect as setting them once.
                if (qtyMap.get(group) != null) {
                    entity.setG_replacedqty(qtyMap.get(group)[0]);
                    entity.setG_replaceqty(qtyMap.get(group)[1]);
                }
                // Descriptive fields are overwritten by every row, so each group keeps the values
                // of its last row.
                entity.setMaterial(material);
                entity.setMaterialattr(materialattr);
                entity.setDemandauxpty(demandauxpty);
                entity.setConfiguredcode(configuredcode);
                entity.setTracknumber(tracknumber);
                entity.getAdjustsuggest().add(adjustsuggest);
                // Demand is split by its bill entity into three kinds: safety stock rows;
                // independent demand from sales orders, mds_data or the simulation bill itself;
                // and everything else, counted as dependent demand.
                if ("mds_safetystock".equals(demandbillf7)) {
                    entity.setG_safetyqty(entity.getG_safetyqty().add(demandqty));
                } else if ("sm_salorder".equals(demandbillf7) || "mds_data".equals(demandbillf7)
                    || "mrp_simulation".equals(demandbillf7)) {
                    entity.setG_demandqty(entity.getG_demandqty().add(demandqty));
                } else {
                    entity.setG_dependentqty(entity.getG_dependentqty().add(demandqty));
                }
                // Supply is split the same way. On-hand balance rows feed inventory and usable
                // quantity; simulated orders feed plan quantity and collect their bill id; all
                // other supplies count as in transit. Each bucket also sums the demand quantity
                // that consumed it.
                if ("im_inv_realbalance".equals(supplybillf7)) {
                    entity.setG_invqty(entity.getG_invqty().add(supplyqty));
                    entity.setG_canuseqty(entity.getG_canuseqty().add(supplyqty));
                    entity.setG_currentqty(entity.getG_currentqty().add(demandqty));
                } else if ("mrp_simulateorder".equals(supplybillf7) || "mrp_simcolorder".equals(supplybillf7)) {
                    entity.setG_planqty(entity.getG_planqty().add(supplyqty));
                    entity.setG_plancurrentqty(entity.getG_plancurrentqty().add(demandqty));
                    entity.getG_billcount().add(supplybillid);
                } else {
                    entity.setG_allqty(entity.getG_allqty().add(supplyqty));
                    entity.setG_waycanqty(entity.getG_waycanqty().add(supplyqty));
                    entity.setG_waycurrentqty(entity.getG_waycurrentqty().add(demandqty));
                }
            }
            // 获取物料单位
            DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,baseunit",
                new QFilter[] {new QFilter("id", "in", materialSet)}, null);
            // Maps each material id to its base unit value, using one query for all materials
            // seen; the data set is closed right after it is read.
            Map<Long, Object> unitMap = new HashMap<Long, Object>(8);
            queryDataSet.forEach(row -> unitMap.put(row.getLong("id"), row.get("baseunit")));
            queryDataSet.close();

            // 物料汇总表
            for (SimulationGroupEntity e : map.values()) {
                DynamicObject newEntry = entrys.addNew();
                newEntry.set("g_material", e.getMaterial());
                newEntry.set("g_materialarr", e.getMaterialattr());
                newEntry.set("g_unit", unitMap.get(e.getMaterial()));
                newEntry.set("g_auxpty", e.getDemandauxpty());
                newEntry.set("g_configuredcode", e.getConfiguredcode());
                newEntry.set("g_tracknumber", e.getTracknumber());
                newEntry.set("g_safetyqty", e.getG_safetyqty());
                // The stored demand is net of the replacing quantity, e.g. a demand of 80 with 15
                // replaced by substitutes gives 65.
                newEntry.set("g_demandqty", e.getG_demandqty().subtract(e.getG_replaceqty()));
                newEntry.set("g_dependentqty", e.getG_dependentqty());
                newEntry.set("g_replaceqty", e.getG_replaceqty());
                newEntry.set("g_replacedqty", e.getG_replacedqty());
                newEntry.set("g_invqty", e.getG_invqty());
                newEntry.set("g_canuseqty", e.getG_canuseqty()); // 现有量可用数量
                newEntry.set("g_currentqty", e.getG_currentqty());
                newEntry.set("g_allqty", e.getG_allqty());
                newEntry.set("g_waycanqty", e.getG_waycanqty());
                newEntry.set("g_waycurrentqty", e.getG_waycurrentqty());
                newEntry.set("g_planqty", e.getG_planqty());
                newEntry.set("g_plancurrentqty", e.getG_plancurrentqty());
                // Count of the supply bill ids collected from simulated-order rows of this group.
                newEntry.set("g_billcount", e.getG_billcount().size());
                // Worked example: usable 100, in-transit usable 20, planned 30, safety 10, demand
                // 80, replacing 15, dependent 5 gives 150 - 10 - (80 - 15) - 5 - 15 = 55. The last
                // term is read back from g_replaceqty, which was just set.
                newEntry.set("g_finishqty",
                    e.getG_canuseqty().add(e.getG_waycanqty()).add(e.getG_planqty()).subtract(e.getG_safetyqty())
                        .subtract(e.getG_demandqty().subtract(e.getG_replaceqty())).subtract(e.getG_dependentqty())
                        .subtract(newEntry.getBigDecimal("g_replaceqty"))); // 可用数量 + 在途可用数量
                                                                                        // + 计划量 - 安全库存
                                                                                        // - (需求数量 - 替代需求量)
                                                                                        // - 独立需求量 - 替代需求量
                if (e.getAdjustsuggest().isEmpty()) {
                    // Groups with no suggestions get an empty string instead of the bracketed
                    // form.
                    newEntry.set("g_adjustsuggest", "");
                    continue;
                }
                // The collection's text form has its brackets turned into commas, e.g. [A, B]
                // becomes ,A, B, so the value starts and ends with a separator.
                String addjust = e.getAdjustsuggest().toString();
                addjust = addjust.replace('[', ',').replace(']', ',');
                newEntry.set("g_adjustsuggest", addjust);
            }
            // The summary entry count is reported on sub-step 1, which innerExecute opened.
            lr.updateSubStepLog(1, "entryprocessdata", entrys.size());
            lr.updateSubStepLog(1, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
        }
    }

    // 详情
    private void calcSimulationDetail(DynamicObject obj, Map<String, Set<Long>> replaceMap) {
        // Rebuilds fieldentry and treeentryentity. Rows with positive demand and supply are split
        // by whether reqsourcebillno is set, and ABC pruning and new-collaborative-plan detection
        // decide which detail ids to leave out. The remaining rows are merged per demand into
        // SimulationEntity groups, sorted by llc, built into trees and dated by calcLongest. They
        // are then written as tree entries with one dynamic quantity column per supply bill type.
        DynamicObjectCollection fieldEntry = obj.getDynamicObjectCollection("fieldentry");
        fieldEntry.clear();
        DynamicObjectCollection treeEntry = obj.getDynamicObjectCollection("treeentryentity");
        treeEntry.clear();
        String selectFields =
            "entryentity.id entryid,entryentity.material material,entryentity.materialattr materialattr,entryentity.billno billno,entryentity.billentryseq billentryseq,entryentity.demandauxpty demandauxpty,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.demanddate demanddate,entryentity.supplydate supplydate,"
                + "entryentity.demandqty demandqty,entryentity.supplyqty supplyqty,entryentity.supplybilltype supplybilltype,entryentity.reqsourcebillno reqsourcebillno,entryentity.billid billid,entryentity.billentryid billentryid,entryentity.llc llc,"
                + "entryentity.supplyorg supplyorg,entryentity.parentbomid parentbomid,entryentity.bomid bomid,entryentity.orderdate orderdate,entryentity.demandbillf7 demandbillf7,entryentity.supplybillf7 supplybillf7,entryentity.requireorg requireorg,"
                + "entryentity.leadtime leadtime,entryentity.dynamicscrapratio dynamicscrapratio,entryentity.fixscrap fixscrap,"
                + "entryentity.entryqtytype entryqtytype,entryentity.entryqtynumerator entryqtynumerator,entryentity.entryqtydenominator entryqtydenominator,entryentity.wastagerateformula wastagerateformula";
        QFilter logFilter = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        // The main query also requires positive demand; the ABC queries below drop that condition,
        // so supply-only rows still take part in ABC marking.
        QFilter demandFilter = new QFilter("entryentity.demandqty", ">", 0);
        QFilter supplyFilter = new QFilter("entryentity.supplyqty", ">", 0);
        QFilter typeFilter = new QFilter("entryentity.supplybilltype", "!=", ' ');
        QFilter[] filters = new QFilter[] {logFilter, demandFilter, supplyFilter, typeFilter};

        QFilter[] abcFilter = new QFilter[] {logFilter, supplyFilter, typeFilter};
        String abcSelectFields =
            "entryentity.id entryid,entryentity.material material,entryentity.reqsourcebillno reqsourcebillno,entryentity.billid billid,entryentity.billentryid billentryid,"
                + "entryentity.llc llc,entryentity.supplyorg supplyorg,entryentity.parentbomid parentbomid,entryentity.bomid bomid";

        Map<String, Map<String, SimulationEntity>> map = new HashMap<>();
        // Both subsets are filtered copies of allDataSet, which getDetailID later iterates on its
        // own.
        try (DataSet allDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_simulationdetail",
            selectFields, filters, null);
            DataSet soucebillDataSet = allDataSet.copy().where("reqsourcebillno != ''");
            DataSet noSoucebillDataSet = allDataSet.copy().where("reqsourcebillno = ''")) {

            // ABC数据处理
            try (DataSet sDataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "mrp_simulationdetail", abcSelectFields, abcFilter, null)
                .where("reqsourcebillno != ''");
                DataSet nosDataSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "mrp_simulationdetail", abcSelectFields, abcFilter, null)
                    .where("reqsourcebillno = ''")) {
                // Map <采购组织,<物料,数据>
                Map<Long, Set<Long>> invMap = getABCType(obj.getString("abctype"));
                // Collects the detail ids dropped by ABC pruning. It stays empty when the bill has
                // no ABC type, because getABCType then returns null and the whole block is
                // skipped.
                Set<Long> abcDetailSet = new HashSet<>(16);
                if (invMap != null) {
                    // Map <成品需求sourcebill,<bomid+物料,树>
                    Map<String, Map<String, ABCTreeEntity>> abcMap = new HashMap<>(16);
                    // Rows with a source number are grouped by it, and rows without one by billid
                    // + billentryid. These are the keys mergeData uses, so the ABC trees line up
                    // with the demand groups.
                    for (Row row : sDataSet) {
                        String reqsourcebillno = row.getString("reqsourcebillno");
                        buildABCMap(abcMap, row, reqsourcebillno);
                    }
                    for (Row row : nosDataSet) {
                        String reqsourcebillno = row.getString("billid") + row.getString("billentryid");
                        buildABCMap(abcMap, row, reqsourcebillno);
                    }
                    // 最上层需求ABC判断
                    for (Map<String, ABCTreeEntity> abcEntities : abcMap.values()) {
                        // Entries with an empty bomid are top-level demands. Each of their
                        // org/detail pairs whose material is not in that org's ABC set is excluded
                        // right away.
                        for (ABCTreeEntity abc : abcEntities.values()) {
                            if (!"".equals(abc.getBomid())) continue;
                            Long materialId = abc.getMaterialId();
                            abc.getList().forEach(k -> {
                                if (!invMap.containsKey(k.getOrgId()) || !invMap.get(k.getOrgId()).contains(materialId)) {
                                    abcDetailSet.add(k.getDetailId());
                                }
                            });
                        }
                    }
                    // 按sourcebill分组 并按llc排序
                    List<List<ABCTreeEntity>> sortABCList = sortABCMap(abcMap);
                    // childNodeList is cleared for each tree to hold that tree's leaves. allNode
                    // keeps collecting nodes across trees; a detail id added twice is still a
                    // single member of the set.
                    List<TreeNode> childNodeList = new ArrayList<>(8);
                    List<TreeNode> allNode = new ArrayList<>(8);
                    for (List<ABCTreeEntity> list : sortABCList) {
                        // Entries arrive sorted by ascending llc, so the first one becomes the
                        // root.
                        TreeNode tree = buildABCTree(list);

                        // 获取叶子节点 遍历上层树 获取上层是否存在ABC物料
                        childNodeList.clear();
                        // Nodes whose child list is null are treated as leaves.
                        tree.iterate(20, tr -> {
                            if (tr.getChildren() == null) {
                                childNodeList.add(tr);
                            }
                            allNode.add(tr);
                        });

                        // 自下而上遍历 给节点标记ABC物料
                        filterABCMaterial(invMap, childNodeList, tree);

                        // Every org/detail pair still not marked ABC after the upward marking is
                        // excluded from the simulation.
                        for (TreeNode tr : allNode) {
                            ABCTreeEntity abcTreeEntity = (ABCTreeEntity)tr.getData();
                            abcTreeEntity.getList().forEach(abc -> {
                                if (!abc.isABC()) {
                                    abcDetailSet.add(abc.getDetailId());
                                }
                            });
                        }
                    }
                }

                // Map <供给单据类型, 供给单据实体>
                Map<String, String> qtyFieldMap = new HashMap<>();

                // 获取物料ID，用于查询物料单位
                Set<Long> materialSet = new HashSet<>();
                // time is the plan date plus one day, normalized by
                // OrgBasedCalendarModel.nomalize. Supplies dated after it still count for
                // order-date selection in merge, and supplies dated before it are treated as past
                // in calcLongest.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(ctx.getPlanDate());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                OrgBasedCalendarModel.nomalize(calendar);
                Date time = calendar.getTime();

                // 获取新建协同计划单明细
                Set<Long> detailSet = getDetailID(allDataSet);
                // 数据归并
                int i = mergeData(map, soucebillDataSet, noSoucebillDataSet, qtyFieldMap, materialSet, time, detailSet,
                    abcDetailSet);
                // The union of collaborative-plan and ABC exclusions is published for
                // calcSimulationSummary through calcentryid.
                detailSet.addAll(abcDetailSet);
                ctx.putCustomParams("calcentryid", SerializableUtils.toSerializedString(detailSet));
                // 数据排序
                List<List<SimulationEntity>> list = sortData(map);

                // 构建树
                List<TreeNode> allTreeNode = new ArrayList<TreeNode>();
                // i is the number of rows merged, which is an upper bound on the entities created,
                // so it is enough ids to pre-generate.
                List<TreeNode> treeList = buildTree(i, list, allTreeNode);
                // 计算最长路径 及 日期
                calcLongest(obj, treeList, time);

                // Map <供给单据类型, d_qtyN>
                Map<String, String> qtyMap = new HashMap<>(qtyFieldMap.size());
                // Each supply bill type gets its own column key, d_qty1, d_qty2 and so on, in map
                // iteration order. A fieldentry row records which type and entity each key shows.
                i = 1;
                for (Entry<String, String> entry : qtyFieldMap.entrySet()) {
                    qtyMap.put(entry.getKey(), "d_qty" + i);
                    DynamicObject fieldRow = fieldEntry.addNew();
                    fieldRow.set("fieldname", entry.getKey());
                    fieldRow.set("fieldkey", "d_qty" + i);
                    fieldRow.set("fieldentity", entry.getValue());
                    i++;
                }
                // 获取物料单位
                DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                    "id,baseunit", new QFilter[] {new QFilter("id", "in", materialSet)}, null);
                Map<Long, Object> unitMap = new HashMap<Long, Object>(8);
                queryDataSet.forEach(row -> unitMap.put(row.getLong("id"), row.get("baseunit")));
                queryDataSet.close();

                // 精准模拟详情表
                for (TreeNode t : allTreeNode) {
                    // Writes one tree entry per node, in the order buildTree created them, so
                    // parents come before their children.
                    SimulationEntity row = (SimulationEntity)t.getData();
                    DynamicObject entry = treeEntry.addNew();
                    // The generated node id becomes the entry id and the parent node id becomes
                    // pid; roots carry pid "0".
                    entry.set("id", t.getId());
                    entry.set("pid", t.getParentid());

                    // The node text holds the level: 1 for roots, and parent level + 1 below.
                    entry.set("d_level", t.getText());
                    entry.set("d_material", row.getMaterial());
                    entry.set("d_unit", unitMap.get(row.getMaterial()));
                    entry.set("d_materialarr", row.getMaterialattr());
                    entry.set("isexception", row.isException());
                    entry.set("d_billno", row.getBillno());
                    entry.set("d_rowno", row.getBillentryseq());
                    entry.set("d_auxpty", row.getDemandauxpty());
                    entry.set("d_configuredcode", row.getConfiguredcode());
                    entry.set("d_tracknumber", row.getTracknumber());
                    entry.set("d_requireqty", row.getDemandqty());// 总需求数量
                    entry.set("d_supplyqty", row.getSupplyqty()); // 总供给数量
                    entry.set("d_longestpath", row.getLongestpath());
                    entry.set("d_isrequire", row.getIsrequire());
                    entry.set("d_reqsourcebillno", row.getReqsourcebillno());
                    entry.set("d_billid", row.getBillid());
                    entry.set("d_billentryid", row.getBillentryid());
                    entry.set("d_promisedate", row.getPromiseDate());
                    entry.set("d_begindate", row.getPlanBeginDate());
                    entry.set("d_finishdate", row.getPlanFinishDate());
                    entry.set("d_entryqtytype", row.getQtyType());
                    entry.set("entryqtynumerator", row.getQtyNumerator());
                    entry.set("entryqtydenominator", row.getQtyDenominator());
                    entry.set("dynamicscrapratio", row.getDynamicScrapRatio());
                    entry.set("fixscrap", row.getFixScrap());
                    entry.set("wastagerateformula", row.getWastaGerateFormula());

                    // 子级过滤替代关系 父级不过滤
                    entry.set("d_isreplace",
                        replaceMap.containsKey(row.getReqsourcebillno())
                            ? replaceMap.get(row.getReqsourcebillno()).contains(row.getMaterial())
                            : false);
                    // d_isreplace, set just above, is true only when the demand has replacement
                    // logs that list this material. Each supply type found in the node's supply
                    // map then fills its d_qtyN column; columns for types the node lacks stay
                    // unset.
                    for (Entry<String, String> en : qtyMap.entrySet()) {
                        if (row.getSupplyMap().containsKey(en.getKey())) {
                            entry.set(en.getValue(), row.getSupplyMap().get(en.getKey()));
                        }
                    }
                }
                // The entry count goes to sub-step 0, and dataAmount grows by the number of tree
                // nodes written.
                lr.updateSubStepLog(0, "entryprocessdata", treeEntry.size());
                lr.updateSubStepLog(0, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
                dataAmount += allTreeNode.size();
            }
        }
    }

    /**
     * Marks ABC org/detail pairs bottom-up, starting from each leaf. A leaf whose material is in
     * its org's ABC set flags itself and marks every ancestor entirely as ABC. Otherwise the walk
     * climbs, testing each ancestor's own material against its orgs; from the first match upward,
     * all ancestors are marked entirely. The climb follows parent ids until getTreeNode finds no
     * node.
     */
    private void filterABCMaterial(Map<Long, Set<Long>> invMap, List<TreeNode> childNodeList, TreeNode tree) {
        for (TreeNode tr : childNodeList) {
            ABCTreeEntity abcTreeEntity = (ABCTreeEntity)tr.getData();
            Long materialId = abcTreeEntity.getMaterialId();
            List<ABCOrgAndDetailEntity> idList = abcTreeEntity.getList();
            // 判断是否为ABC品
            idList.forEach(abc -> {
                // Only the leaf's matching org pairs are flagged, not all of its pairs.
                if (invMap.containsKey(abc.getOrgId()) && invMap.get(abc.getOrgId()).contains(materialId)) {
                    abcTreeEntity.setExistABC(true);
                    abc.setABC(true);
                }
            });
            String parentid = tr.getParentid();
            if (abcTreeEntity.isExistABC()) {
                // 自身存在ABC 直接往父级标记
                while (tree.getTreeNode(parentid) != null) {
                    TreeNode treeNode = tree.getTreeNode(parentid);
                    ABCTreeEntity entity = (ABCTreeEntity)treeNode.getData();
                    entity.setExistABC(true);
                    entity.getList().forEach(abc -> abc.setABC(true));
                    parentid = treeNode.getParentid();
                }
                continue;
            }
            // 自下至上遍历
            boolean flag = false;
            while (tree.getTreeNode(parentid) != null) {
                TreeNode treeNode = tree.getTreeNode(parentid);
                ABCTreeEntity entity = (ABCTreeEntity)treeNode.getData();
                Long childMaterial = entity.getMaterialId();
                // flag stays set for the rest of this climb, so every node above the first ABC
                // ancestor is marked as a whole.
                if (flag) {
                    entity.setExistABC(true);
                    entity.getList().forEach(abc -> abc.setABC(true));
                } else {
                    List<ABCOrgAndDetailEntity> li = entity.getList();
                    for (ABCOrgAndDetailEntity abc : li) {
                        // At the first ABC ancestor, only its matching pairs are flagged.
                        if (invMap.containsKey(abc.getOrgId()) && invMap.get(abc.getOrgId()).contains(childMaterial)) {
                            entity.setExistABC(true);
                            abc.setABC(true);
                            flag = true;
                        }
                    }
                }
                parentid = treeNode.getParentid();
            }
        }
    }

    // 构建树 ABC
    private TreeNode buildABCTree(List<ABCTreeEntity> list) {
        // Builds one ABC tree for a demand group from entries sorted by llc. A node's id is its
        // parentbomid and its parent id is its bomid; the constructor takes the parent id first,
        // as buildTree's "0" roots show. An entry therefore hangs under the node whose parentbomid
        // equals its own bomid, and entries with no such node already present are dropped.
        TreeNode tree = new TreeNode();
        for (int i = 0; i < list.size(); i++) {
            ABCTreeEntity abcTreeEntity = list.get(i);
            String bomid = abcTreeEntity.getBomid();
            // Blank ids get positional placeholders, the index for bomid and its negation for
            // parentbomid; e.g. entry 3 gets "3" and "-3", so two blank entries never share an id.
            if ("".equals(bomid)) {
                bomid = String.valueOf(i);
            }
            String parentBomid = abcTreeEntity.getParentbomid();
            if ("".equals(parentBomid)) {
                parentBomid = "-" + i;
            }

            // The first, lowest-llc entry becomes the root, whatever its links are.
            if (i == 0) {
                // 构建最上级
                tree = new TreeNode(bomid, parentBomid, "", abcTreeEntity);
            } else {
                if (tree.getTreeNode(bomid) != null) {
                    // 找父节点
                    TreeNode pTree = tree.getTreeNode(bomid);
                    TreeNode cTree = new TreeNode(bomid, parentBomid, "", abcTreeEntity);
                    pTree.addChild(cTree);
                }
            }
        }
        return tree;
    }

    // 构建map ABC
    private void buildABCMap(Map<String, Map<String, ABCTreeEntity>> abcMap, Row row, String reqsourcebillno) {
        // Merges a detail row into the ABC entity keyed by material id plus bomid inside its
        // demand group. Every row adds its supply org and detail id as a pair.
        Long entryid = row.getLong("entryid");
        Long supplyorg = row.getLong("supplyorg");
        Long material = row.getLong("material");
        // An empty llc counts as level 0.
        int llc = "".equals(row.get("llc")) ? 0 : row.getInteger("llc");
        String parentbomid = row.getString("parentbomid");
        String bomid = row.getString("bomid");

        Map<String, ABCTreeEntity> abc = abcMap.computeIfAbsent(reqsourcebillno, k -> new HashMap<>());
        String group = String.valueOf(material) + row.getString("bomid");
        // The first row fixes llc; non-empty bomid and parentbomid values from later rows
        // overwrite the stored ones.
        ABCTreeEntity abcEntity = abc.computeIfAbsent(group, k -> new ABCTreeEntity(llc, material, parentbomid, bomid));
        if (!"".equals(parentbomid)) {
            abcEntity.setParentbomid(parentbomid);
        }
        if (!"".equals(bomid)) {
            abcEntity.setBomid(bomid);
        }
        abcEntity.getList().add(new ABCOrgAndDetailEntity(supplyorg, entryid));

    }

    // 获取ABC标识物料
    private Map<Long, Set<Long>> getABCType(String abcType) {
        // Returns null when the bill has no ABC type, which turns ABC pruning off. Otherwise it
        // returns a map from supply org to the material ids classed ABC for that org, built from
        // the materials each org supplies in this run's detail rows.
        Map<Long, Set<Long>> map = null;
        if (!"".equals(abcType)) {
            map = new HashMap<>(16);
            QFilter logFilter = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
            QFilter supplyFilter = new QFilter("entryentity.supplyqty", ">", 0);
            QFilter typeFilter = new QFilter("entryentity.supplybilltype", "!=", ' ');
            QFilter[] filters = new QFilter[] {logFilter, supplyFilter, typeFilter};
            String selectFields = "entryentity.id entryid,entryentity.material material,entryentity.supplyorg supplyorg";
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_simulationdetail", selectFields,
                filters, null);
            // Map<采购组织, <物料1,物料2,...>
            Map<Long, Set<Long>> orgMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Set<Long> set = orgMap.computeIfAbsent(row.getLong("supplyorg"), k -> new HashSet<>());
                set.add(row.getLong("material"));
            }
            dataSet.close();
            // An org becomes a key as soon as the inventory query returns any row for it, even if
            // no material is kept.
            for (Entry<Long, Set<Long>> en : orgMap.entrySet()) {
                // 获取组织+物料物料库存
                getMaterialInv(abcType, map, en);
            }
        }
        return map;
    }

    /**
     * Queries the material inventory records for one supply org and its materials, limited to
     * status C, enable 1, the org's base-data visibility and the requested ABC types. It then
     * updates that org's set in map.
     */
    private void getMaterialInv(String abcType, Map<Long, Set<Long>> map, Entry<Long, Set<Long>> en) {
        QFilter statudQF = new QFilter("status", "=", "C");
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter useOrgQF = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", en.getKey());
        QFilter masteridQF = new QFilter("masterid", "in", en.getValue());
        // The ABC type text loses its first and last character and is split on commas, e.g.
        // ",A,B," becomes A and B.
        QFilter abcQF = new QFilter("abctype", "in", abcType.substring(1, abcType.length() - 1).split(","));
        DataSet invDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo",
            "createorg createorg,masterid material,abctype abctype,manustrategy",
            new QFilter[] {statudQF, enableQF, useOrgQF, masteridQF, abcQF}, null);
        Set<Long> ownerSet = new HashSet<>(16);
        for (Row invRow : invDataSet) {
            String abc = invRow.getString("abctype");
            Long createorg = invRow.getLong("createorg");
            Long material = invRow.getLong("material");
            // The org's set is created on the first row returned.
            Set<Long> set = map.computeIfAbsent(en.getKey(), k -> new HashSet<Long>(16));
            // 采购组织=创建组织 则以该库存档案的物料ABC为准
            if (createorg.equals(en.getKey())) {
                ownerSet.add(material);
                // 判断是否为abc品
                if (abcType.contains(abc)) {
                    set.add(material);
                } else {// 不存在于abc类型集合内 删除该物料
                    set.remove(material);
                }
                continue;
            }
            // 采购组织与创建组织不一样
            if (!ownerSet.contains(material)) {// 没有该物料, 则按库存abc来
                // A record from another org adds the material only when no record of the org's own
                // was met earlier in this result; it never removes.
                if (abcType.contains(abc)) {
                    set.add(material);
                }
            }
        }
        invDataSet.close();
    }

    // 计算最长路径 及 日期
    private void calcLongest(DynamicObject obj, List<TreeNode> treeList, Date time) {
        // 遍历每棵树
        List<TreeNode> subTreeList = new ArrayList<>(8);
        // For each tree, finds the node with the earliest order date and marks it and its
        // ancestors as the longest path. It derives dates from that node upward, then pushes
        // suggested dates down from the root.
        for (TreeNode tree : treeList) {
            subTreeList.clear();
            // 获取树的节点
            tree.iterate(20, tr -> {
                SimulationEntity en = (SimulationEntity)tr.getData();
                // 1.计算最长路径
                if (en.getOrderDate() != null) {
                    // Only nodes that received an order date in merge are candidates.
                    subTreeList.add(tr);
                }
            });
            // 2.从最远日期 开始计算日期
            String nodeId = "";
            Date date = null;
            // On ties the first node is kept, since only a strictly earlier date replaces the
            // current choice.
            for (TreeNode node : subTreeList) {
                SimulationEntity en = (SimulationEntity)node.getData();
                if (date == null) {
                    nodeId = node.getId();
                    date = en.getOrderDate();
                } else {
                    if (en.getOrderDate() != null && en.getOrderDate().before(date)) {
                        nodeId = node.getId();
                        date = en.getOrderDate();
                    }
                }
            }
            // 标记除独立需求节点之外的父级
            if (!"".equals(nodeId)) {
                // A node was found: it is marked, its dates are worked out, and then the marking
                // climbs to the root.
                TreeNode treeNode = tree.getTreeNode(nodeId);
                SimulationEntity en = (SimulationEntity)treeNode.getData();
                en.setLongestpath(Boolean.TRUE);

                // The plan-bill test is a substring check against the comma-joined entity list.
                if (en.getSupplybillf7() != null && ("mrp_planorder,mrp_simulateorder,mrp_collaborativeorder, mrp_simcolorder")
                    .contains(en.getSupplybillf7())) {
                    // 是否为计划单据
                    // true -> deliverydate = 下单日期 orderdate=系统日期
                    en.setOrderDate(ctx.getPlanDate());
                    // Plan bills restart from the plan date, and their order dates are rolled up
                    // to the root by calcDeliveryDate.
                    calcDeliveryDate(obj, tree, treeNode);
                } else {
                    // 判断供给日期
                    if (en.getSupplydate() == null || en.getSupplydate().before(time)) {
                        // When the supply is missing or dated before time, the demand is promised
                        // at the plan date instead of being rolled up.
                        isPastSupply(obj, tree);
                    } else {
                        // false -> 供给日期不满足可以重新下单 供给日期>= 系统日期 orderdate = min(系统日期, 下单日期)
                        if (en.getOrderDate() == null || en.getOrderDate().after(ctx.getPlanDate())) {
                            // The order date is capped at the plan date, so the earlier of the two
                            // is kept; e.g. an order date two days after the plan date becomes the
                            // plan date.
                            en.setOrderDate(ctx.getPlanDate());
                        }
                        calcDeliveryDate(obj, tree, treeNode);
                    }
                }
                // 向上标记最长路径
                while (!"0".equals(treeNode.getParentid())) {
                    // Climbs through parent ids to the root, whose parent id is "0" as set in
                    // buildTree.
                    treeNode = tree.getTreeNode(treeNode.getParentid());
                    en = (SimulationEntity)treeNode.getData();
                    en.setLongestpath(Boolean.TRUE);
                }
            } else {// 父级及独立需求
                // No node had an order date, so the root itself is marked and dated by the same
                // rules, with calcDeliveryDate starting at the root.
                SimulationEntity en = (SimulationEntity)tree.getData();
                en.setLongestpath(Boolean.TRUE);
                if (en.getSupplybillf7() != null && ("mrp_planorder,mrp_simulateorder,mrp_collaborativeorder, mrp_simcolorder")
                    .contains(en.getSupplybillf7())) {
                    // 是否为计划单据
                    // true -> deliverydate = 下单日期 orderdate=系统日期
                    en.setOrderDate(ctx.getPlanDate());
                    calcDeliveryDate(obj, tree, tree);
                } else {
                    // 判断供给日期
                    if (en.getSupplydate() == null || en.getSupplydate().before(time)) {
                        isPastSupply(obj, tree);
                    } else {
                        // 供给日期不满足可以重新下单 供给日期>= 系统日期 orderdate = min(系统日期, 下单日期)
                        if (en.getOrderDate() == null || en.getOrderDate().after(ctx.getPlanDate())) {
                            en.setOrderDate(ctx.getPlanDate());
                        }
                        calcDeliveryDate(obj, tree, tree);
                    }
                }
            }
            // 往下计算建议交期
            calcSuggestDate(tree);
        }
    }

    /**
     * Used when supply cannot meet the demand in time. The promise date becomes the plan date.
     * Every entryentity line with the same billid and billentryid gets its delivery and promise
     * dates set to the plan date and its require date set to the demand date.
     */
    private void isPastSupply(DynamicObject obj, TreeNode tree) {
        SimulationEntity row = (SimulationEntity)tree.getData();
        // promisedate = 系统日期;
        row.setPromiseDate(ctx.getPlanDate());
        DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
        col.forEach(entry -> {
            if (entry.getString("billid").equals(row.getBillid())
                && entry.getString("billentryid").equals(row.getBillentryid())) {

                // 需求单据 交货日期 = 系统日期
                entry.set("deliverydate", ctx.getPlanDate());
                entry.set("promisedate", ctx.getPlanDate());
                entry.set("requiredate", row.getDemanddate());

            }
        });
    }

    // 计算建议交期 循环
    private void calcSuggestDate(TreeNode tree) {
        // 默认树的第一级一定是单节点
        Map<String, SimulationEntity> map = new HashMap<>(8);
        // The root's promise date is used as its usable date for positiveDate; calcDeliveryDate or
        // isPastSupply sets it before this runs.
        SimulationEntity row = (SimulationEntity)tree.getData();
        positiveDate(row.getPromiseDate(), row);
        map.put(tree.getId(), row);

        // The children are then dated level by level.
        loopTreeNode(map, tree.getChildren());

    }

    private void loopTreeNode(Map<String, SimulationEntity> map, List<TreeNode> list) {
        // Works breadth-first: each call dates one level, collects the nodes of the next level and
        // recurses until a level is empty. map holds the dated entities by node id, so each child
        // can find its parent's dates.
        if (list.isEmpty()) {
            return;
        }
        List<TreeNode> returnList = new ArrayList<>(list.size());

        Calendar calendar = Calendar.getInstance();
        for (TreeNode node : list) {
            String parentid = node.getParentid();
            SimulationEntity row = (SimulationEntity)node.getData();
            SimulationEntity parentRow = map.get(parentid); // 父级
            int leadTime = row.getLeadTime();

            // Material attribute 10030 starts from the parent's plan begin date, and other
            // attributes from the parent's order date. The node's lead time in days is added, e.g.
            // a parent order date of day 10 with lead time 2 gives a usable date of day 12.
            if ("10030".equals(row.getMaterialattr())) {
                calendar.setTime(parentRow.getPlanBeginDate());
                calendar.add(Calendar.DAY_OF_MONTH, leadTime);
            } else {
                calendar.setTime(parentRow.getOrderDate());
                calendar.add(Calendar.DAY_OF_MONTH, leadTime);
            }
            positiveDate(calendar.getTime(), row);
            map.put(node.getId(), row);
            // buildTree gives every node a child list, so getChildren is never null here.
            returnList.addAll(node.getChildren());
        }
        loopTreeNode(map, returnList);
    }

    // 正向推算日期
    private void positiveDate(Date orderDate, SimulationEntity row) {
        // Works backward from a usable date: finish = usable minus post-processing and inspection;
        // begin = finish minus the fixed or dynamic lead time; order = begin minus pre-processing
        // and bodtime. It sets the can-use, plan finish, plan begin and order dates on the row.
        String materialattr = row.getMaterialattr();

        Long material = row.getMaterial();
        Long requireorg = row.getRequireorg();
        Long supplyorg = row.getSupplyorg();

        OrgBasedCalendarModel sOcm = ctx.dateManager().get(String.valueOf(supplyorg), String.valueOf(requireorg));
        SupplyStruct ss = ctx.getPriorityRelations().get(String.valueOf(supplyorg));
        Map<String, Object> planInfo =
            ctx.getMaterialPlanInfo(String.valueOf(material), String.valueOf(supplyorg));
        // bodtime comes from the supply org's priority relation and is zero when the org has none.
        int bodtime = ss == null ? 0 : ss.getBodtime();
        Integer preprocessingtime = 0;
        String leadtimetype = LeadType.FIXED.getValue();
        Integer fixedleadtime = 0;
        Integer changeleadtime = 0;
        Integer postprocessingtime = 0;
        Integer inspectionleadtime = 0;
        BigDecimal dynamicBatch = BigDecimal.ZERO;
        // 为null则记录异常
        if (planInfo != null) {
            preprocessingtime = MRPUtil.convert(planInfo.get("preprocessingtime"), 0);
            leadtimetype = (String)planInfo.get("leadtimetype");
            if (leadtimetype == null) {
                leadtimetype = LeadType.FIXED.getValue();
            }
            fixedleadtime = MRPUtil.convert(planInfo.get("fixedleadtime"), 0);
            changeleadtime = MRPUtil.convert(planInfo.get("changeleadtime"), 0);
            postprocessingtime = MRPUtil.convert(planInfo.get("postprocessingtime"), 0);
            inspectionleadtime = MRPUtil.convert(planInfo.get("inspectionleadtime"), 0);
            dynamicBatch = MRPUtil.convert(planInfo.get("changebatch"), BigDecimal.ZERO);
        } else {
            // Missing plan info leaves every lead time at zero and flags the row as an exception,
            // which is written out as isexception.
            row.setException(true);
        }
        // Material attribute 10040 uses plain calendar days (86,400,000 ms each) with bodtime
        // forced to zero. Example: usable day 20, post-processing 1, inspection 1, fixed lead 5
        // and pre-processing 1 give finish day 18, begin day 13 and order day 12.
        if ("10040".equals(materialattr)) {

            bodtime = 0;
            row.setCanUseDate(orderDate);
            Long finishTime = orderDate.getTime()
                - (postprocessingtime + inspectionleadtime) * 86400000L;
            row.setPlanFinishDate(new Date(finishTime));
            Long beginTime = 0L;
            if (LeadType.FIXED.getValue().equals(leadtimetype)) {
                beginTime = finishTime - fixedleadtime * 86400000L;
            } else if (LeadType.DYNAMIC.getValue().equals(leadtimetype)) {
                // The dynamic lead time scales with the number of batches: a calculated quantity
                // of 250, a batch of 100 and 2 days per batch give ceil(2.5) = 3 batches, or 6
                // days. A zero batch leaves the per-batch value unchanged.
                if (dynamicBatch.signum() != 0) {
                    changeleadtime = row.getCalQty().divide(dynamicBatch, 0, RoundingMode.CEILING).intValue()
                        * changeleadtime;
                }
                beginTime = finishTime - changeleadtime * 86400000L;
            }
            row.setPlanBeginDate(new Date(beginTime));
            // 下单日期
            Long planTime = beginTime - (preprocessingtime + bodtime) * 86400000L;
            row.setOrderDate(new Date(planTime));
        } else {
            row.setCanUseDate(orderDate);
            // Other attributes count the same steps on the org calendar that dateManager returns
            // for this supply org and require org, calling getDate with true where the 10040
            // branch subtracts.
            Long finishTime = sOcm.getDate(orderDate, true, postprocessingtime + inspectionleadtime).getTimeInMillis();
            row.setPlanFinishDate(new Date(finishTime));
            Long beginTime = 0L;
            if (LeadType.FIXED.getValue().equals(leadtimetype)) {
                beginTime = sOcm.getDate(new Date(finishTime), true, fixedleadtime).getTimeInMillis();
            } else if (LeadType.DYNAMIC.getValue().equals(leadtimetype)) {
                if (dynamicBatch.signum() != 0) {
                    changeleadtime = row.getCalQty().divide(dynamicBatch, 0, RoundingMode.CEILING).intValue()
                        * changeleadtime;
                }
                beginTime = sOcm.getDate(new Date(finishTime), true, changeleadtime).getTimeInMillis();
            }
            row.setPlanBeginDate(new Date(beginTime));
            Long planTime =
                sOcm.getDate(new Date(beginTime), true, preprocessingtime + bodtime).getTimeInMillis();
            row.setOrderDate(new Date(planTime));
        }
    }

    // 计算交货日期 递归
    private void calcDeliveryDate(DynamicObject obj, TreeNode tree, TreeNode childTree) {
        // 自下而上逆推下单日期，到根节点时同步需求单据的交货及承诺日期
        if ("0".equals(childTree.getParentid())) {// 根节点
            // 反向推算日期 获取下单日期 = orderdate
            Date orderDate = reverseDate(tree, childTree);
            // At the root, the usable date from reverseDate becomes the demand's delivery date. On
            // the matching entryentity lines the promise date is the later of that date and the
            // demand date, e.g. usable day 15 against demand day 12 gives day 15, and usable day
            // 10 gives day 12.
            SimulationEntity row = (SimulationEntity)tree.getData();
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");

            col.forEach(entry -> {
                if (entry.getString("billid").equals(row.getBillid())
                    && entry.getString("billentryid").equals(row.getBillentryid())) {
                    // 同步需求单据交货日期 = orderdate
                    entry.set("deliverydate", orderDate);
                    if (orderDate.after(row.getDemanddate())) {
                        // 同步需求单据承诺日期  = max(orderdate, 需求日期)
                        entry.set("promisedate", orderDate);
                        row.setPromiseDate(orderDate);
                    } else {
                        // 同步需求单据承诺日期  = max(orderdate, 需求日期)
                        entry.set("promisedate", row.getDemanddate());
                        row.setPromiseDate(row.getDemanddate());
                    }
                    entry.set("requiredate", row.getDemanddate());
                }
            });
            // When no entryentity line matched, the promise date still falls back to the derived
            // date, so calcSuggestDate has a starting point.
            if (row.getPromiseDate() == null) {
                row.setPromiseDate(orderDate);
            }
        } else {
            // 反向推算日期 获取下单日期 = orderdate
            Date orderDate = reverseDate(tree, childTree);
            // 找父节点
            TreeNode treeNode = tree.getTreeNode(childTree.getParentid());
            // Below the root, the child's usable date becomes the parent's order date, and the
            // recursion repeats one level higher until it reaches the root.
            SimulationEntity parentRow = (SimulationEntity)treeNode.getData();
            parentRow.setOrderDate(orderDate);
            calcDeliveryDate(obj, tree, treeNode);
        }
    }

    // 反向推算日期
    private Date reverseDate(TreeNode tree, TreeNode childTree) {
        // Forward counterpart of positiveDate. Starting from the order date (or the plan date when
        // there is none), it adds bodtime and pre-processing, then the fixed or dynamic lead time,
        // then post-processing and inspection. It returns that usable date minus the node's own
        // lead time.
        SimulationEntity row = (SimulationEntity)childTree.getData();
        Long material = row.getMaterial();
        Long requireorg = row.getRequireorg();
        Long supplyorg = row.getSupplyorg();

        OrgBasedCalendarModel sOcm = ctx.dateManager().get(String.valueOf(supplyorg), String.valueOf(requireorg));
        SupplyStruct ss = ctx.getPriorityRelations().get(String.valueOf(supplyorg));
        Map<String, Object> planInfo =
            ctx.getMaterialPlanInfo(String.valueOf(material), String.valueOf(supplyorg));
        Date orderDate = row.getOrderDate() == null ? ctx.getPlanDate() : row.getOrderDate();
        int bodtime = ss == null ? 0 : ss.getBodtime();
        Integer preprocessingtime = 0;
        String leadtimetype = LeadType.FIXED.getValue();
        Integer fixedleadtime = 0;
        Integer changeleadtime = 0;
        Integer postprocessingtime = 0;
        Integer inspectionleadtime = 0;
        BigDecimal dynamicBatch = BigDecimal.ZERO;
        if (planInfo != null) {
            preprocessingtime = MRPUtil.convert(planInfo.get("preprocessingtime"), 0);
            leadtimetype = (String)planInfo.get("leadtimetype");
            if (leadtimetype == null) {
                leadtimetype = LeadType.FIXED.getValue();
            }
            fixedleadtime = MRPUtil.convert(planInfo.get("fixedleadtime"), 0);
            changeleadtime = MRPUtil.convert(planInfo.get("changeleadtime"), 0);
            postprocessingtime = MRPUtil.convert(planInfo.get("postprocessingtime"), 0);
            inspectionleadtime = MRPUtil.convert(planInfo.get("inspectionleadtime"), 0);
            dynamicBatch = MRPUtil.convert(planInfo.get("changebatch"), BigDecimal.ZERO);
        } else {
            row.setException(true);
        }

        // o_cannousedate = p_orderdate -py_lt
        // o_cannousedate = (p_orderdate + p_bodtime + p_processs_lt + p_fixed_lt + p_yield_lt) -py_lt
        Integer leadTime = row.getLeadTime();
        // Material attribute 10040 again uses plain days with bodtime zero. Example: order day 1,
        // pre-processing 1, fixed lead 5, post-processing 1, inspection 1 and lead time 2 give
        // begin day 2, finish day 7, and usable day 7 + 2 - 2 = 7.
        if ("10040".equals(row.getMaterialattr())) {
            bodtime = 0;
            Long beginTime = orderDate.getTime() + (bodtime + preprocessingtime) * 86400000L;
            Long finishTime = 0L;
            if (LeadType.FIXED.getValue().equals(leadtimetype)) {
                finishTime = beginTime + fixedleadtime * 86400000L;
            } else if (LeadType.DYNAMIC.getValue().equals(leadtimetype)) {
                if (dynamicBatch.signum() != 0) {
                    changeleadtime = row.getCalQty().divide(dynamicBatch, 0, RoundingMode.CEILING).intValue()
                        * changeleadtime;
                }
                finishTime = beginTime + changeleadtime * 86400000L;
            }
            Long canUseTime = finishTime
                + (postprocessingtime + inspectionleadtime - leadTime) * 86400000L;
            return new Date(canUseTime);
        } else {
            // o_cannousedate = (p_orderdate + p_bodtime + p_processs_lt + p_fixed_lt + p_yield_lt) -py_lt
            Long beginTime =
                sOcm.getDate(orderDate, false, bodtime + preprocessingtime).getTimeInMillis();
            // Other attributes step forward on the org calendar, calling getDate with false in
            // place of the additions above.
            Long finishTime = 0L;
            if (LeadType.FIXED.getValue().equals(leadtimetype)) {
                finishTime = sOcm.getDate(new Date(beginTime), false, fixedleadtime).getTimeInMillis();
            } else if (LeadType.DYNAMIC.getValue().equals(leadtimetype)) {
                if (dynamicBatch.signum() != 0) {
                    changeleadtime = row.getCalQty().divide(dynamicBatch, 0, RoundingMode.CEILING).intValue()
                        * changeleadtime;
                }
                finishTime = sOcm.getDate(new Date(beginTime), false, changeleadtime).getTimeInMillis();
            }
            Long canUseTime = sOcm.getDate(new Date(finishTime), false, postprocessingtime + inspectionleadtime)
                .getTimeInMillis();
            // For attribute 10030 below the root, canUseTime is moved by the parent's bodtime plus
            // pre-processing through getDate with true. The parent's lead time is then subtracted
            // instead of the node's. Missing parent plan info sets pre-processing to zero and
            // flags the parent as an exception.
            if ("10030".equals(row.getMaterialattr()) && !"0".equals(childTree.getParentid())) {
                // 父级物料
                TreeNode treeNode = tree.getTreeNode(childTree.getParentid());
                // When no parent node is found, the node's own lead time is used instead.
                if (treeNode == null) {
                    return new Date(canUseTime - leadTime * 86400000L);
                }
                SimulationEntity parentRow = (SimulationEntity)treeNode.getData();
                planInfo = ctx.getMaterialPlanInfo(String.valueOf(parentRow.getMaterial()),
                    String.valueOf(parentRow.getSupplyorg()));

                ss = ctx.getPriorityRelations().get(String.valueOf(parentRow.getSupplyorg()));
                bodtime = ss == null ? 0 : ss.getBodtime();
                if (planInfo != null) {
                    preprocessingtime = MRPUtil.convert(planInfo.get("preprocessingtime"), 0);
                } else {
                    preprocessingtime = 0;
                    parentRow.setException(true);
                }
                Long planTime =
                    sOcm.getDate(new Date(canUseTime), true, bodtime + preprocessingtime).getTimeInMillis();
                return new Date(planTime - parentRow.getLeadTime() * 86400000L);
            }
            return new Date(canUseTime - leadTime * 86400000L);
        }
    }

    private List<List<SimulationEntity>> sortData(Map<String, Map<String, SimulationEntity>> map) {
        // Turns each demand group into a list sorted by llc ascending, parsed as integers.
        // List.sort is stable, so equal levels keep the map's value order. buildTree relies on
        // this order to make the lowest level its root.
        List<List<SimulationEntity>> list = new ArrayList<>(map.size());
        for (Map<String, SimulationEntity> value : map.values()) {
            List<SimulationEntity> li = new ArrayList<>(value.size());
            li.addAll(value.values());
            list.add(li);
        }

        list.forEach(x -> x.sort(new Comparator<SimulationEntity>() {
            @Override
            public int compare(SimulationEntity o1, SimulationEntity o2) {
                int llc1 = Integer.parseInt(o1.getLlc());
                int llc2 = Integer.parseInt(o2.getLlc());
                if (llc1 > llc2) {
                    return 1;
                } else if (llc1 < llc2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }));
        return list;
    }

    private List<List<ABCTreeEntity>> sortABCMap(Map<String, Map<String, ABCTreeEntity>> abcMap) {
        // Applies the same ordering to the ABC groups, using their llc, which is already numeric.
        List<List<ABCTreeEntity>> list = new ArrayList<>(abcMap.size());
        for (Map<String, ABCTreeEntity> value : abcMap.values()) {
            List<ABCTreeEntity> li = new ArrayList<>(value.size());
            li.addAll(value.values());
            list.add(li);
        }

        list.forEach(x -> x.sort(new Comparator<ABCTreeEntity>() {
            @Override
            public int compare(ABCTreeEntity o1, ABCTreeEntity o2) {
                int llc1 = o1.getLlc();
                int llc2 = o2.getLlc();

                if (llc1 > llc2) {
                    return 1;
                } else if (llc1 < llc2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }));
        return list;
    }

    // 归并数据
    private int mergeData(Map<String, Map<String, SimulationEntity>> map, DataSet soucebillDataSet,
        DataSet noSoucebillDataSet, Map<String, String> qtyFieldMap, Set<Long> materialSet, Date time,
        Set<Long> detailSet, Set<Long> abcDetailSet) {
        // Merges every row not excluded by ABC pruning: first those with a source number
        // (isrequire true), then those without (isrequire false, keyed by billid + billentryid).
        // Returns the number of rows merged, which buildTree uses to size its id batch.
        int i = 0;
        for (Row row : soucebillDataSet) {
            if (abcDetailSet.contains(row.getLong("entryid"))) {
                continue;
            }
            // 按需求归并数据
            String reqsourcebillno = row.getString("reqsourcebillno");
            merge(map, qtyFieldMap, materialSet, row, reqsourcebillno, Boolean.TRUE, time, detailSet);
            i++;
        }
        for (Row row : noSoucebillDataSet) {
            if (abcDetailSet.contains(row.getLong("entryid"))) {
                continue;
            }
            String reqsourcebillno = row.getString("billid") + row.getString("billentryid");
            merge(map, qtyFieldMap, materialSet, row, reqsourcebillno, Boolean.FALSE, time, detailSet);
            i++;
        }
        return i;
    }

    private void merge(Map<String, Map<String, SimulationEntity>> map, Map<String, String> qtyFieldMap,
        Set<Long> materialSet, Row row, String reqsourcebillno, Boolean isrequire, Date time, Set<Long> detailSet) {
        // Folds one detail row into the SimulationEntity for its demand and group key. Descriptive
        // fields are overwritten by each row, so the last row of a group wins.
        Long material = row.getLong("material");
        Long auxpty = row.getLong("demandauxpty");
        // The group key is the material, then the property id or "0", then bomid; e.g. material
        // 1001 with property matching off and bom 77 gives "1001077".
        String group = String.valueOf(material) + (isFlexPropMatch ? String.valueOf(auxpty) : "0")
            + row.getString("bomid");
        materialSet.add(material);
        Map<String, SimulationEntity> mergerRowData = map.computeIfAbsent(reqsourcebillno, k -> new HashMap<>());
        SimulationEntity rowData = mergerRowData.computeIfAbsent(group,
            k -> new SimulationEntity(material, reqsourcebillno));

        // Non-plan supplies take part in order-date selection only when they are dated after time;
        // plan-type supplies always do.
        if (!("mrp_planorder,mrp_simulateorder,mrp_collaborativeorder, mrp_simcolorder")
            .contains(row.getString("supplybillf7"))) {
            if (row.getDate("supplydate").after(time)) {
                removeNotTodaySupply(row, rowData, detailSet);
            }
        } else {
            removeNotTodaySupply(row, rowData, detailSet);
        }

        rowData.setLeadTime(row.getInteger("leadtime"));
        rowData.setRequireorg(row.getLong("requireorg"));
        rowData.setDemandbillf7(row.getString("demandbillf7"));
        rowData.setMaterialattr(row.getString("materialattr"));
        rowData.setBillno(row.getString("billno"));
        rowData.setBillentryseq(row.getString("billentryseq"));
        rowData.setDemandauxpty(row.getLong("demandauxpty"));
        rowData.setConfiguredcode(row.getLong("configuredcode"));
        rowData.setTracknumber(row.getLong("tracknumber"));
        rowData.setDemanddate(row.getDate("demanddate"));
        rowData.setSupplydate(row.getDate("supplydate"));
        rowData.setBillid(row.getString("billid"));
        rowData.setBillentryid(row.getString("billentryid"));
        rowData.setParentbomid(row.getString("parentbomid"));
        rowData.setBomid(row.getString("bomid"));
        rowData.setLlc(row.getString("llc"));
        rowData.setIsrequire(isrequire);

        rowData.setQtyType(row.getString("entryqtytype"));
        rowData.setQtyNumerator(row.getBigDecimal("entryqtynumerator"));
        rowData.setQtyDenominator(row.getBigDecimal("entryqtydenominator"));

        rowData.setDynamicScrapRatio(row.getBigDecimal("dynamicscrapratio"));
        rowData.setFixScrap(row.getBigDecimal("fixscrap"));
        rowData.setWastaGerateFormula(row.getString("wastagerateformula"));

        // Excluded collaborative-plan details add no quantities and no supply columns. Other rows
        // sum demand and supply and add supply per bill type, e.g. two rows of one type with 5 and
        // 7 give 12 under that type.
        Long entryid = row.getLong("entryid");
        if (!detailSet.contains(entryid)) {
            rowData.setDemandqty(rowData.getDemandqty().add(row.getBigDecimal("demandqty")));
            rowData.setSupplyqty(rowData.getSupplyqty().add(row.getBigDecimal("supplyqty")));
            rowData.getSupplyMap().put(row.getString("supplybilltype"),
                rowData.getSupplyMap().containsKey(row.getString("supplybilltype"))
                    ? ((BigDecimal)rowData.getSupplyMap().get(row.getString("supplybilltype"))).add(row.getBigDecimal("supplyqty"))
                    : row.getBigDecimal("supplyqty"));
            // Records which entity each supply type comes from, for later writing to fieldentry; a
            // later row of the same type overwrites it.
            qtyFieldMap.put(row.getString("supplybilltype"), row.getString("supplybillf7"));
        }

    }

    // 计划补货 今日及以前的不参与模拟
    private void removeNotTodaySupply(Row row, SimulationEntity rowData, Set<Long> detailSet) {
        // An excluded detail sets the order date, supply org and supply entity unconditionally,
        // with a calculated quantity of zero. Any other row replaces them only when the stored
        // order date is null or its own date is strictly earlier, and then its demand quantity
        // becomes the calculated quantity.
        Long entryid = row.getLong("entryid");
        if (detailSet.contains(entryid)) {
            // 不参与供给日期的比较 但是需要收集计算完的供给日期
            rowData.setOrderDate(row.getDate("orderdate"));
            rowData.setCalQty(BigDecimal.ZERO);
            rowData.setSupplybillf7(row.getString("supplybillf7"));
            rowData.setSupplyorg(row.getLong("supplyorg"));
            return;
        }
        if (rowData.getOrderDate() == null
            || (row.getDate("orderdate") != null && row.getDate("orderdate").before(rowData.getOrderDate()))) {
            rowData.setOrderDate(row.getDate("orderdate"));
            rowData.setCalQty(row.getBigDecimal("demandqty"));
            rowData.setSupplybillf7(row.getString("supplybillf7"));
            rowData.setSupplyorg(row.getLong("supplyorg"));
        }
    }

    // 构建树
    private List<TreeNode> buildTree(int i, List<List<SimulationEntity>> list, List<TreeNode> allTreeNode) {
        // Builds one tree per sorted demand group. Ids come from one ORM batch of i longs for
        // mrp_simulation.treeentryentity. idMap translates a row's parentbomid into the generated
        // id of its node, so later rows whose bomid equals that value attach beneath that node.
        List<TreeNode> treeList = new ArrayList<>();

        String nodeId;
        ORM orm = ORM.create();
        // i is reused as the position in the batch, and each node created uses up one id.
        long[] genLongIds = orm.genLongIds("mrp_simulation.treeentryentity", i);
        i = 0;

        Map<String, String> idMap = new HashMap<>(list.size());
        for (List<SimulationEntity> li : list) {
            TreeNode tree = new TreeNode();
            for (int j = 0; j < li.size(); j++) {
                SimulationEntity row = li.get(j);
                // A missing supply org falls back to the require org, which positiveDate and
                // reverseDate use to pick calendars.
                if (row.getSupplyorg() == null) {
                    row.setSupplyorg(row.getRequireorg());
                }

                // The lowest-llc row becomes the root, with parent "0" and level text "1".
                if (j == 0) {
                    // 构建最上级
                    if (StringUtils.isBlank(row.getParentbomid())) {
                        nodeId = String.valueOf(genLongIds[i]);
                        i++;
                    } else {
                        nodeId = row.getParentbomid();
                        idMap.put(nodeId, String.valueOf(genLongIds[i]));

                        nodeId = String.valueOf(genLongIds[i]);
                        i++;
                    }
                    tree = new TreeNode("0", nodeId, "1", row);
                    tree.setChildren(new ArrayList<TreeNode>());
                    treeList.add(tree);
                    allTreeNode.add(tree);
                } else {
                    // A row is left out of the tree and of allTreeNode when it has no bomid, when
                    // its bomid matches no earlier node, or when the matching node belongs to
                    // another group's tree.
                    if (row.getBomid() == null || idMap.get(row.getBomid()) == null
                        || tree.getTreeNode(idMap.get(row.getBomid())) == null) {
                        continue;
                    }
                    // 找父节点
                    TreeNode pNode = tree.getTreeNode(idMap.get(row.getBomid()));
                    if (StringUtils.isBlank(row.getParentbomid())) {
                        nodeId = String.valueOf(genLongIds[i]);
                        i++;
                    } else {
                        nodeId = row.getParentbomid();
                        idMap.put(nodeId, String.valueOf(genLongIds[i]));

                        nodeId = String.valueOf(genLongIds[i]);
                        i++;
                    }
                    // A child's level is its parent's level plus one, e.g. a child of a level 2
                    // node gets "3".
                    TreeNode cNode = new TreeNode(pNode.getId(), nodeId,
                        String.valueOf(Integer.parseInt(pNode.getText()) + 1), row);
                    cNode.setChildren(new ArrayList<TreeNode>());
                    pNode.addChild(cNode);
                    allTreeNode.add(cNode);
                }
            }
        }
        return treeList;
    }

    // 获取新建协同计划单明细
    private Set<Long> getDetailID(DataSet filterDataSet) {
        // Finds the details to exclude from quantities. Rows with material attribute 10060, the
        // localized new-collaborative-plan bill type and a supply org among the require orgs are
        // collected as candidates per material. Their ids are returned only when the same material
        // also has at least one row that is not a candidate.
        Map<Long, Set<Long>> map = new HashMap<>(16);
        Set<Long> set = new HashSet<Long>(16);
        for (Row row : filterDataSet) {
            Long material = row.getLong("material");
            String materialattr = row.getString("materialattr");
            String supplyOrg = row.getString("supplyorg");
            String supplybilltype = row.getString("supplybilltype");
            // The bill type is compared with the localized resource string, which is loaded once
            // per row.
            String newCollabPlanType =
                ResManager.loadKDString("新建协同计划单", "MRPMCalcLongestPath_2", "mmc-mrp-mservice-controlnode");
            if ("10060".equals(materialattr) && newCollabPlanType.equals(supplybilltype)
                && ctx.getRequirorgs().contains(supplyOrg)) {
                Set<Long> s = map.computeIfAbsent(material, k -> new HashSet<Long>());
                s.add(row.getLong("entryid"));
                continue;
            }
            // Every non-candidate row marks its material as having other supply.
            set.add(material);
        }

        Set<Long> detailSet = new HashSet<Long>();
        for (Entry<Long, Set<Long>> entry : map.entrySet()) {
            Long key = entry.getKey();
            Set<Long> value = entry.getValue();
            if (set.contains(key)) {
                detailSet.addAll(value);
            }
        }
        return detailSet;
    }

}
