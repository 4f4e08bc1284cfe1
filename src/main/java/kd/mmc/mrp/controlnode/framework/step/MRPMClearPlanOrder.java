/*
 * Deletes plan orders and collaborative plan bills left by an earlier MRP run before this run
 * writes new output. The whole step is skipped when the cache holds a non-empty bill-material
 * selection for this context. Otherwise it works in two phases. If the plan-order extend entity is
 * enabled, it queries ids under org filters, which an extension plugin may rewrite, clears them
 * through MRPClearDataUtil and then waits on the event manager. If an inventory level exists, it
 * deletes saved or submitted data-source-B records for the materials of matching inventory-level
 * entries. Counters add up across both phases, go to the step log, and their sum becomes
 * dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

/**
 * 清理计划订单
 *
 */
public class MRPMClearPlanOrder extends AbstractMRPStep {

	/**
	 * Field initializers run after super(ctx) returns, so ctx is read only once the superclass
	 * constructor has finished.
	 */
	private IMRPExecuteLogRecorder log = ctx.createLogRecorder();

	/**
	 * Both entity names come from RequireDataModel in clearPrevDatas. They stay null until then,
	 * and clearOrder and the deletes rely on them.
	 */
	private String outputType;
	private String outputCollaborativeorder;
	/**
	 * The counters and orderTypes belong to the instance and are only ever added to, never reset.
	 */
	private int clearCount = 0;
	private int clearEntryCount = 0;
	private int clearColCount = 0;
	/**
	 * True only when auto-drop is on and at least one non-blank audit order type is configured.
	 */
	private boolean isDeleteAuditBill = false;
	private List<String> orderTypes = new ArrayList<>(3);

	public MRPMClearPlanOrder(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		// The returned total of orders, entries and collaborative bills becomes the step's data
		// amount.
		this.dataAmount = this.clearPrevDatas();
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getClearPlanorders();
	}

	/**
	 * 清理上一次运行的计划订单
	 *
	 * @return 清理的计划订单、分录及协同计划单总数
	 */
	public int clearPrevDatas() {
		String json = MRPCacheManager.getInst()
				.getData(this.ctx, MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()));
		Set<String> selectBillMids = null;
		if (json != null) {
			selectBillMids = new HashSet<>(JSON.parseArray(json, String.class));
		}
		// A cached non-empty selection returns 0 before anything is deleted or logged. A null
		// entry or an empty list lets the cleanup proceed.
		if (selectBillMids != null && !selectBillMids.isEmpty()) {
			return 0;
		}
		RequireDataModel require = this.ctx.getService(RequireDataModel.class);
		this.outputType = require.getOutputType();
		this.outputCollaborativeorder = require.getOutputCollaborativeorder();

		// 计划维度
		PlanModel planModel = this.ctx.getService(PlanModel.class);
		RunLogModel runLogModel = this.ctx.getService(RunLogModel.class);
		IMRPEventManager mqManager = this.ctx.getService(IMRPEventManager.class);
		boolean isautodropplanbill = (boolean) planModel.getPlanDataByParam("isautodropplanbill", false);
		String auditordertype = (String) planModel.getPlanDataByParam("auditordertype", "");
        // A comma-separated setting such as "A,,B" yields [A, B] because blank pieces are skipped.
        // The default "" adds nothing, so audited bills are not deleted.
        for (String type : auditordertype.split(",")) {
            if (StringUtils.isNotBlank(type)) this.orderTypes.add(type);
        }
        this.isDeleteAuditBill = isautodropplanbill && !this.orderTypes.isEmpty();
		HashSet<String> supplyOrgs = new HashSet<>(planModel.getSupplyorgs());
		if (require.isPlanOrderExtendEntity()) {
			Long planscope = runLogModel.getRunLogPlanScope();
			Long singleOrg = null;
			// With a positive plan scope, the first requirement org whose priority relation has
			// the same plan scope becomes the only org filtered. Otherwise every requirement org
			// is used.
			if (planscope > 0) {
				for (String reqOrg : planModel.getRequirorgs()) {
					SupplyStruct ss = planModel.getPriorityRelations().get(reqOrg);
					if (ss != null && planscope.equals(ss.getPlanScope())) {
						singleOrg = Long.parseLong(reqOrg);
						break;
					}
				}
			}
			QFilter filterRequireOrg = new QFilter("org", "in",
					singleOrg != null ? Collections.singletonList(singleOrg) : MRPUtil.setStringParseLong(planModel.getRequirorgs()));
			QFilter filterSupplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(supplyOrgs));
			List<QFilter> qFilters = MRPClearDataUtil.getMRPClearHistoryDataFilter(this.ctx,
					filterRequireOrg, filterSupplyOrg);
			this.clearOrder(qFilters, filterRequireOrg, filterSupplyOrg);
			// The wait happens only when orders or collaborative bills were cleared; entry counts
			// alone do not trigger it.
			if (clearCount+clearColCount > 0) {
				mqManager.wait4Response();
			}
		}
		// 补充按计划维度分录清理记录
		// 获取实际计划范围内可能产生订单的维表记录
		InventoryModel inventoryModel = this.ctx.getService(InventoryModel.class);
		InvLevel invLevel = inventoryModel.getInvLevel();
		// This phase runs whether or not the extend-entity phase ran, and it uses a fresh
		// requirement-org filter over all requirement orgs.
		if (invLevel != null) {
			QFilter filterRequireOrg = new QFilter("org", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));
			List<InvLevelEntry> allBaseEntry = invLevel.getAllBaseEntry();
			// 按供应组织汇总需要清理的物料
			Map<Object, Set<Object>> delMaterials = new HashMap<>(8);
			List<Long> planTagIds = planModel.getAllPlanTags();
			// 暂存、已提交状态
			QFilter dataSourceFilter = new QFilter("datasource", "=", "B");
			QFilter status = new QFilter("billstatus", "in", new String[] { PlanOrderStatus.SAVED.getValue(), PlanOrderStatus.SUBMITED.getValue() });
			for (InvLevelEntry entry : allBaseEntry) {
				// Entries without an org dimension are skipped. The org is compared by toString
				// because supplyOrgs holds strings.
				if (!entry.isExistDimension("bos_org")) {
					continue;
				}
				Object orgId = entry.getDimensionValue("bos_org");
				if (!supplyOrgs.contains(orgId.toString())) {
					continue;
				}
				Set<Object> mtIds = invLevel.getEntryMaterials(entry);
				// 计划标签为空时，仅在未指定计划标签时清理
				DynamicObject planTag = entry.getEntry().getDynamicObject("plantag");
				// A tagged entry qualifies only if its tag is one of this run's plan tags. An
				// untagged entry qualifies only when the run has no plan tags.
				if (planTag != null) {
					if (planTagIds.contains(planTag.getLong("id"))) {
						delMaterials.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(mtIds);
					}
				}
				else {
					if (planTagIds.isEmpty()) {
						delMaterials.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(mtIds);
					}
				}
			}
			// One pair of deletes is issued per supply org, each covering that org's merged
			// material set.
			for (Map.Entry<Object, Set<Object>> entry : delMaterials.entrySet()) {
				Object org = entry.getKey();
				Set<Object> mts = entry.getValue();
				QFilter invfilterSupplyOrg = new QFilter("proorpurorg", "=", org);
				QFilter mtFilter = new QFilter("material", "in", mts);
				clearCount += DeleteServiceHelper.delete(outputType,
						new QFilter[] { status, filterRequireOrg, invfilterSupplyOrg, dataSourceFilter, mtFilter });
				// Collaborative bills use the field names materiel and supplyorg, not material and
				// proorpurorg.
				QFilter colMtFilter = new QFilter("materiel", "in", mts);
				QFilter colSupplyOrgFilter = new QFilter("supplyorg", "=", org);
				clearColCount += DeleteServiceHelper.delete(outputCollaborativeorder,
						new QFilter[] { status, filterRequireOrg, colSupplyOrgFilter, dataSourceFilter, colMtFilter });
			}
		}
		
		// The second placeholder is the entry count, which only clearOrder increases.
		String info = String.format(ResManager.loadKDString("清理计划订单%1$s条，清理计划订单分录%2$s条，清理协同计划单%3$s条。", "MRPMClearPlanOrder_1", "mmc-mrp-mservice-controlnode")
				, clearCount,clearEntryCount,clearColCount);
		log.updateStepLog("entrydetailmsg", info);
		log.saveStepLog(false);
		return clearCount + clearEntryCount+clearColCount;
	}

	/**
	 * The property names of the passed filter objects are changed in place, so every list that
	 * holds those objects sees the switch between plan-order and collaborative-bill fields.
	 */
	private void clearOrder(List<QFilter> qFilters, QFilter filterRequireOrg, QFilter filterSupplyOrg) {
		filterRequireOrg.__setProperty("org");
		filterSupplyOrg.__setProperty("proorpurorg");
		// This shallow copy lets the bill-status filter added below change only this list and
		// leave qFilters as it was.
		List<QFilter> qFilterList = new ArrayList<>(qFilters);
		// 清理计划订单数据
		try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", this.outputType, "id",
				getPlanOrderClearFilters(qFilterList), StringUtils.getEmpty())) {
			// counts[0] is the number of cleared orders and counts[1] the number of cleared
			// entries. Clearing also publishes plan-order clear events, which clearPrevDatas later
			// waits on.
			int[] counts = MRPClearDataUtil.clearHisData(dataset, ctx, outputType, "po-clear", MRPPlanOrderClearEvent.class);
			this.clearCount += counts[0];
			this.clearEntryCount += counts[1];
		}
		// 按配置单据类型删除审核状态的计划订单
		if (this.isDeleteAuditBill) {
			try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", this.outputType, "id",
					getPlanOrderClearFilters(MRPClearDataUtil.getDeleteAuditBillFilters(qFilters, qFilterList, this.orderTypes)), StringUtils.getEmpty())) {
				int[] counts = MRPClearDataUtil.clearHisData(dataset, ctx, outputType, "po-clear", MRPPlanOrderClearEvent.class);
				this.clearCount += counts[0];
				this.clearEntryCount += counts[1];
			}
		}
		// 清理协同计划单
		filterRequireOrg.__setProperty("org");
		// Collaborative bills keep the supply org in supplyorg, so the shared filter is renamed
		// before their query.
		filterSupplyOrg.__setProperty("supplyorg");
		MRPClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
		try (DataSet colDataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", this.outputCollaborativeorder,
				"id", getCollaborativeOrderClearFilters(qFilterList), StringUtils.getEmpty())) {
			int[] counts = MRPClearDataUtil.clearHisData(colDataset, ctx, outputCollaborativeorder, "colPlanBill-clear",
					MRPCollaboratePlanBillClearEvent.class);
			// Only the first count is used for collaborative bills.
			this.clearColCount += counts[0];
		}
	}

	/**
	 * 清理历史数据插件
	 */
	protected IMRPClearHistoryDataPlugin clearHistoryDataPlugin = null;
	/**
	 * 是否初始化了插件
	 */
	protected boolean isInitClearPlugin = false;
	/**
	 * The flag caches the lookup, including a null result, so the plugin is resolved only once per
	 * instance.
	 */
	protected IMRPClearHistoryDataPlugin getClearHistoryDataPlugin() {
		if(!isInitClearPlugin) {
			clearHistoryDataPlugin = (IMRPClearHistoryDataPlugin) ExtPluginUtil.getProxyPlugin(null, IMRPClearHistoryDataPlugin.class,"MRP_CLEARHISTORYDATA_EXT", null);
			isInitClearPlugin = true;
		}
		return clearHistoryDataPlugin;
	}

	/**
	 * 清理计划订单插件
	 * @param qFilterList 传入的过滤条件
	 * @return 过滤条件数组
	 */
	protected QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {
		// Without a plugin, the list is passed on unchanged as an array. With one, the plugin
		// returns the final filters.
		IMRPClearHistoryDataPlugin clearHistoryDataPlugin = this.getClearHistoryDataPlugin();
		return clearHistoryDataPlugin == null ? qFilterList.toArray(new QFilter[0])
				: clearHistoryDataPlugin.getPlanOrderClearFilters(this.ctx.getMrpSdkEnv(), qFilterList);
	}

	/**
	 * 清理协同计划单插件
	 * @param qFilterList 传入的过滤条件
	 * @return 过滤条件数组
	 */
	protected QFilter[] getCollaborativeOrderClearFilters(List<QFilter> qFilterList) {
		// This follows the same rule as the plan-order filters, but calls the plugin's
		// collaborative-bill hook.
		IMRPClearHistoryDataPlugin clearHistoryDataPlugin = this.getClearHistoryDataPlugin();
		return clearHistoryDataPlugin == null ? qFilterList.toArray(new QFilter[0])
				: clearHistoryDataPlugin.getCollaborativeOrderClearFilters(this.ctx.getMrpSdkEnv(), qFilterList);
	}
}
