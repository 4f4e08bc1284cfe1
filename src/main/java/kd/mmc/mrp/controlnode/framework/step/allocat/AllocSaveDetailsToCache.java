/*
 * Builds the row maps that one material's MRP balance result is saved as, and hands them to the
 * MRP cache. saveDetails first sets the shared context. It then fills one list in a fixed order:
 * rows for each matched demand from the balance details, then rows for the context's supplies,
 * marked for cancel or left as they are. The list is stored as the material's details, and its
 * size is stored under the balance split key. putRequire and putSupply fill the common demand and
 * supply columns. Callers put their own values after them, so those values replace the helpers'
 * values for the same keys.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 将冲销的供给单据和部分满足的 需求、供给 对应关系保存到缓存中
 */
public class AllocSaveDetailsToCache {

    /**
     * Environment of the current run. saveDetails sets it, and every other method reads it, so the
     * protected builders need it set before they are called.
     */
    private IMRPEnvProvider ctx;

    /**
     * 保存 配对数据 和 剩余供给数据
     */
    public void saveDetails(IMRPEnvProvider actx, String materialId, String eventId) {
        // Set before the two builders run, because they and their helpers read ctx instead of
        // taking it as a parameter.
        this.ctx = actx;
        // 低级码
        int llc = 0;
        // Rows keep insertion order, so all mapping rows come before the supply rows added by
        // cancelSupplys.
        List<Map<String, Object>> details = new LinkedList<>();
        saveRSMappings(details, materialId, llc, eventId);
        cancelSupplys(details, materialId, llc, eventId);

        // The list is stored under the material id; the same list object then gives the count
        // saved next.
        MRPCacheManager.getInst().setMaterialDetails(this.ctx, materialId, details);
        // The row count is saved as a string under a key built from the run's context id and the
        // material id.
        MRPCacheManager.getInst().putData(this.ctx,
            MRPRuntimeConsts.getBalanceSplitKey(this.ctx.getMRPContextId(), materialId),
            String.valueOf(details.size()));

    }

    /**
     * 保存配对的需求和供给
     */
    protected void saveRSMappings(List<Map<String, Object>> details, String materialId, int llc, Object eventid) {
        // One pass per demand-supply mapping. Each mapping always adds a head row. A non-null
        // supply list then adds one row per supply. When there is neither a plan order list nor
        // any supply, one bare demand row is added.
        for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {

            RequireRowData require = mapping.getRequire();
            List<RowData> supplys = mapping.getSupplys();

            HashMap<String, Object> entry = new HashMap<>();
            entry.put("material", materialId);
            // A missing material attribute falls back to OTHER. The value chooses the related
            // supply bill type below.
            int mAttr = (Integer) MRPUtil.convert(
                require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                MaterialAttribute.OTHER.getValue());
            entry.put("materialattr", mAttr);
            // putRequire also writes demandqty, and materialattr from the raw field. It therefore
            // runs before the next line, which replaces demandqty with the mapping's quantity.
            putRequire(entry, require, mapping.isExceptionData(), llc);

            entry.put("demandqty", mapping.getrQty());

            String bt = ctx.getRelatedSupplyBillType(mAttr);
            // When no bill type is related to this attribute, the localized new-plan-order text is
            // stored instead.
            entry.put("supplybilltype",
                bt == null ? ResManager.loadKDString("新创建计划订单", "AllocSaveDetailsToCache_0",
                    "mmc-mrp-mservice-controlnode", new Object[0]) : bt);
            entry.put("supmaterial", materialId);
            // The head row's supply side always points at the plan order entity, with entry seq 0.
            entry.put("supplybillf7", "mrp_planorder");

            // The demand date in epoch milliseconds; it becomes the head row's supply date after
            // the calendar shift.
            Long date = require.getValue(DefaultField.RequireField.DATE.getName());

            // 按工作日历对输出的日期进行调整
            MRPWorkCalendarManager wcm = ctx.dateManager();
            String supplyOrgId =
                String.valueOf((Object) require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            String requireProductOrgUnitID = String.valueOf(
                (Object) require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            // The demand date is moved onto the calendar of the supply org and the requiring
            // production org before it is saved as the supply date.
            date = getDate(date, wcm, supplyOrgId, requireProductOrgUnitID);
            entry.put("supplydate", date);
            entry.put("adjustsuggest",
                BillAdjustStrategy.NONE.getAlias());

            entry.put("supplybillentryseq", 0);

            entry.put("eventid", eventid);

            entry.put("resolverip", AbstractMRPRunner.getIP());

            details.add(entry);

            if (supplys != null) {
                // rQty is the merged demand quantity still to be covered. Each linked supply takes
                // its share from it in list order.
                BigDecimal rQty = MRPUtil.convert(
                    require.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()),
                    BigDecimal.ZERO);
                for (RowData supply : supplys) {
                    entry = new HashMap<>();
                    entry.put("material", materialId);

                    mAttr = (Integer) MRPUtil.convert(
                        require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                        MaterialAttribute.OTHER.getValue());
                    entry.put("materialattr", mAttr);

                    putRequire(entry, require, mapping.isExceptionData(), llc);

                    BigDecimal sQty = MRPUtil.convert(
                        supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                    // Example: rQty 10 with supplies 6, 8 and 3 gives rows of 6, 4 and 3. After
                    // the 6, rQty is 4. The 8 is cut to 4 without lowering rQty. The 3 then leaves
                    // 1.
                    if (rQty.compareTo(sQty) >= 0) {
                        // rqty >= sqty
                        rQty = rQty.subtract(sQty);
                    } else {
                        sQty = rQty;
                    }
                    // A zero share, from a used-up rQty or a zero supply, falls back to the
                    // supply's own quantity. With rQty 0 and a supply of 5, the row records 5.
                    if (sQty.compareTo(BigDecimal.ZERO) == 0) {
                        sQty = MRPUtil.convert(
                            supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                    }
                    // Put after putRequire so that the share, not the demand's own quantity, is
                    // stored.
                    entry.put("demandqty", sQty);
                    // putSupply runs after putRequire, so its supplyoperator and supplantag
                    // replace the demand values on supply rows.
                    putSupply(entry, supply, llc);
                    entry.put("eventid", eventid);
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    details.add(entry);
                }
            }

            // 即不创建计划订单，也没有关联的库存数据
            if (mapping.getPoList() == null && (supplys == null || supplys.isEmpty())) {
                // The bare row carries only demand columns, plus the merge source fields when the
                // demand is a merged one.
                entry = new HashMap<>();
                entry.put("material", materialId);

                mAttr = (Integer) MRPUtil.convert(
                    require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                    MaterialAttribute.OTHER.getValue());
                entry.put("materialattr", mAttr);

                putRequire(entry, require, mapping.isExceptionData(), llc);

                // 说明是合并需求
                Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
                // Merge columns are copied only for merged demands; other bare rows leave them
                // unset.
                if (isMergeReq != null && isMergeReq == Boolean.TRUE) {
                    entry.put("ismerge",
                        require.getValue(DefaultField.RequireField.__IS_MERGE_.getName()));
                    entry.put("mergebillno", require.getValue(
                        DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName()));
                    entry.put("mergebillentryseq", require.getValue(
                        DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
                    entry.put("mergebillid", require.getValue(
                        DefaultField.RequireField.__MERGE_REQBILL_ID_.getName()));
                    entry.put("mergebillentryid", require.getValue(
                        DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
                }

                entry.put("eventid", eventid);

                entry.put("resolverip", AbstractMRPRunner.getIP());
                details.add(entry);
            }

        }

    }

    /**
     * Looks up the calendar for the supply org and the requiring production org and shifts the
     * date with getDate(..., true). Any exception, including one from a null date, yields the
     * current time instead.
     */
    private Long getDate(Long date, MRPWorkCalendarManager wcm, String supplyOrgId,
                         String requireProductOrgUnitID) {
        try {
            OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);

            date = sOcm.getDate(new Date(date), true).getTimeInMillis();
        } catch (Exception e) {
            date = new Date().getTime();
        }
        return date;
    }

    /**
     * 构建 未满足需求的供给 的保存明细
     */
    protected void cancelSupplys(List<Map<String, Object>> details, String materialId, int llc,
                                 Object eventid) {
        // 构建 这些需求返回的供给明细 的保存明细
        SupplymentDataTable supplys = ctx.supplyDatas();
        // Walks every row of the context's supply table. Occupied and replacement rows are
        // skipped; each other row is built as a supply row.
        for (int i = 0; i < supplys.size(); i++) {
            RowData supply = supplys.fetchRow(i);

            Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
            Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
            if (isLocked != null && (Boolean) isLocked) {
                continue;
            }
            if (isReplace != null && (Boolean) isReplace) {
                continue;
            }
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("material", materialId);
            int mAttr = (Integer) MRPUtil.convert(
                supply.getValue(DefaultField.SupplyField.MATERIALATTR.getName()),
                MaterialAttribute.OTHER.getValue());
            entry.put("materialattr", mAttr);
            // putSupply sets adjustsuggest from the row's adjust flag, but the branch below
            // replaces it.
            putSupply(entry, supply, llc);
            entry.put("configuredcode",
                supply.getValue(DefaultField.SupplyField.CONFIGUREDCODE.getName()));

            // A supply that carries an exception number gets NONE; any other supply gets CANCEL.
            if (supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {
                entry.put("adjustsuggest",
                    BillAdjustStrategy.NONE.getAlias());
            } else {
                entry.put("adjustsuggest",
                    BillAdjustStrategy.CANCEL.getAlias());
            }

            entry.put("eventid", eventid);

            entry.put("resolverip", AbstractMRPRunner.getIP());

            // 差异数据处理策略，是否记录虚供给数据
            boolean isRecordOOR =
                ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;

            // 异常编码含93的供给，仅在记录异常标记时保存
            if (String.valueOf((Object) supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()))
                .contains("93") && !isRecordOOR) {
                // A row whose exception number, as text, contains 93 is dropped unless the
                // strategy records exception tags. A dropped row's entry is discarded.
                continue;
            }

            details.add(entry);
        }
    }

    /**
     * Copies the demand columns onto a row. Callers depend on it running before their own puts for
     * the same keys. Exception text is added only when the mapping is flagged as exception data or
     * the demand has a message, trimmed by subExceptionMsg.
     */
    private void putRequire(HashMap<String, Object> entry, RequireRowData require,
                            boolean isExceptionData, int llc) {

        entry.put("demandbilltype",
            require.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));

        entry.put("demandbillf7",
            require.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));

        entry.put("bomversion",
            require.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));

        entry.put("demandqty",
            require.getValue(DefaultField.RequireField.QTY.getName()));

        entry.put("billid",
            require.getValue(DefaultField.RequireField.BILLID.getName()));

        entry.put("billno",
            require.getValue(DefaultField.RequireField.BILLNUMBER.getName()));

        entry.put("ishandle", Boolean.FALSE);

        // 需求日期优先取原始需求日期
        Object date = require.getValue(DefaultField.RequireField.__SRC_DATE__.getName());
        // When no source date is kept, the demand's DATE field is used.
        if (date == null) {
            date = require.getValue(DefaultField.RequireField.DATE.getName());
        }
        // Only under the SYSDATE adjust setting is a demand date earlier than the plan date raised
        // to the plan date. Later dates stay as they are.
        if ("SYSDATE".equalsIgnoreCase(
            (String) ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))
            && (Long) date < ctx.getPlanDate().getTime()) {
            // 需求日期早于计划日期时，取计划日期
            date = ctx.getPlanDate().getTime();
        }
        entry.put("demanddate", date);

        entry.put("billentryid",
            require.getValue(DefaultField.RequireField.BILLENTRYID.getName()));

        entry.put("billentryseq",
            require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));

        entry.put("srcdemandqty",
            require.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()));

        entry.put("requireorg",
            require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));

        entry.put("reqpriority",
            require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));

        entry.put("materialattr",
            require.getValue(DefaultField.RequireField.MATERIALATTR.getName()));

        if (isExceptionData
            || require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) != null) {
            entry.put("exception", MRPUtil.subExceptionMsg(String.valueOf(
                (Object) require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()))));
        }
        entry.put("exceptionnumber",
            require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));

        entry.put("reqsourcebillno",
            require.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));
        // llc is written as text; saveDetails always passes 0.
        entry.put("llc", String.valueOf(llc));
        entry.put("requireoperator",
            require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));

        // 用于收集父阶关联关系
        entry.put("parentbomid",
            require.getValue(DefaultField.RequireField.__BOMID__.getName()));
        entry.put("bomid",
            require.getValue(DefaultField.RequireField.__PARENT_BOMID__.getName()));
        // 成品率及损耗相关字段
        entry.put("yieldratio",
            require.getValue(DefaultField.RequireField.YIELD.getName()));
        entry.put("scrapratio",
            require.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
        entry.put("dynamicscrapratio",
            require.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
        entry.put("fixscrap",
            require.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
        entry.put("dynamicscrapformula",
            require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));

        entry.put("plantag",
            setPlanTag(require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));

        // 供给操作类型
        entry.put("supplyoperator",
            require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));

        // 计划标识
        entry.put("supplantag",
            setPlanTag(require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));
        // 配置属性
        entry.put("configuredcode",
            require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
        // 跟踪号字段
        entry.put("tracknumber",
            require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
    }

    /**
     * Looks up the plan tag info for the value's text, where null becomes "null", and returns its
     * second element. The returned array must therefore hold at least two entries.
     */
    private Object setPlanTag(Object obj) {
        String[] strs = ctx.getPlanTagInfo(String.valueOf(obj));
        return strs[1];
    }

    /**
     * Copies the supply columns. The bill entity defaults to mrp_planorder when unset.
     * adjustsuggest is the alias of the row's adjust flag, or NONE when the flag is missing.
     */
    private void putSupply(HashMap<String, Object> entry, RowData supply, int llc) {
        entry.put("supplybilltype",
            supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        if (supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7",
                supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        } else {
            entry.put("supplybillf7", "mrp_planorder");
        }
        entry.put("ishandle", Boolean.FALSE);

        entry.put("supmaterial",
            supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));

        entry.put("suppriority",
            supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()));

        entry.put("supplyqty",
            supply.getValue(DefaultField.SupplyField.QTY.getName()));

        entry.put("supplybillid",
            supply.getValue(DefaultField.SupplyField.BILLID.getName()));

        entry.put("supplybillno",
            supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));

        entry.put("supplydate",
            supply.getValue(DefaultField.SupplyField.DATE.getName()));

        entry.put("supplybillentryid",
            supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));

        entry.put("adjustqty",
            supply.getValue(DefaultField.SupplyField.__ADJUST_QTY__.name()));

        entry.put("adjustdate",
            supply.getValue(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name()));

        int flag = (Integer) MRPUtil.convert(
            supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()),
            BillAdjustStrategy.NONE.getValue());
        entry.put("adjustsuggest",
            BillAdjustStrategy.parseInt(flag).getAlias());

        entry.put("supplybillentryseq",
            supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg",
            supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber",
            supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));
        // A readable label for the supply, built from its bill entity by buildSupplyDetail.
        entry.put("supplydetail", buildSupplyDetail(supply));
        entry.put("warehouse",
            supply.getValue(DefaultField.SupplyField.WAREHOUSE.getName()));
        entry.put("location",
            supply.getValue(DefaultField.SupplyField.STOCKLOT.getName()));
        entry.put("invpriority",
            supply.getValue(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName()));
        entry.put("supplyorg",
            supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        entry.put("llc", String.valueOf(llc));

        // 供给操作类型
        entry.put("supplyoperator",
            supply.getValue(DefaultField.SupplyField.SUPPLYOPERATOR.getName()));

        // 计划标识
        entry.put("supplantag",
            setPlanTag(supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName())));
    }

    /**
     * Builds a label from the bill entity. PR, PO or WIP are followed by bill number and entry
     * seq, and OH by warehouse and location names, each part joined by "_". For example, a
     * purchase order with number X and seq 3 gives "PO_X_3". Any other entity yields an empty
     * string.
     */
    private String buildSupplyDetail(RowData supply) {
        String bt = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));

        StringBuilder sb = new StringBuilder();
        if ("pm_purapplybill".equals(bt)) {
            // 请购单_单据编号_单据行号
            sb.append("PR");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        }
        if ("pm_purorderbill".equals(bt)) {
            // 采购单_单据编号_单据行号
            sb.append("PO");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        }
        if ("im_inv_realbalance".equals(bt)) {
            // 现有量_仓库_仓位
            sb.append("OH");
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
        }
        if ("pom_mftorder".equals(bt)) {
            // 生产订单_单据编号_行号
            sb.append("WIP");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        }

        return sb.toString();
    }

    /**
     * Appends "_" and the field's value, or the localized not-set text when the value is null, so
     * the label always keeps the same number of parts.
     */
    private void appendValue(RowData supply, DefaultField.SupplyField field, StringBuilder sb) {
        sb.append('_');
        if (supply.getValue(field.getName()) != null) {
            sb.append((Object) supply.getValue(field.getName()));
        } else {
            sb.append(ResManager.loadKDString("未设置", "AllocSaveDetailsToCache_1",
                "mmc-mrp-mservice-controlnode", new Object[0]));
        }
    }

}
