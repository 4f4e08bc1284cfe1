/*
 * Finds the demand data source that a plan program registers for a given bill entity and queries
 * the bill rows matching a filter. From those rows it builds three structures: bill rows keyed by
 * data source id, the set of material ids, and a map from org to material to plan-scope keys. It
 * then saves a new calculation log and waits until no other MRP run of the same plan program is
 * active. Finally it passes the structures to MRPRunner4SPlanAndBizPlan and returns the log
 * number. When a run is already active, the waiting and the run happen on a pool thread, and the
 * caller gets the number at once.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlanAndBizPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.PlanScopeUnit;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * Has no fields; each call builds its own collections, so one instance can serve several calls at
 * the same time.
 */
public class AutoExecuteSelectPlanService {

	/**
	 * Defaults: is_single_calc false, no business plan id, and isOnlySelectBillPlan true.
	 */
	public String autoExecuteSelectPlan4PlanGram(Long planId, String billEntity, QFilter qFilter) {
		return autoExecuteSelectPlan4PlanGram(planId, billEntity, qFilter, false, null, true);
	}

	/**
	 * Same defaults as above, but with a caller-supplied business plan id.
	 */
	public String autoExecuteSelectPlan4PlanGram(Long planId, String billEntity, QFilter qFilter, Long bizPlanId) {
		return autoExecuteSelectPlan4PlanGram(planId, billEntity, qFilter, false, bizPlanId, true);
	}
	
	/**
	 * None of these overloads ever sets is_single_calc to true.
	 */
	public String autoExecuteSelectPlan4PlanGram(Long planId, String billEntity, QFilter qFilter, Long bizPlanId, boolean isOnlySelectBillPlan) {
		return autoExecuteSelectPlan4PlanGram(planId, billEntity, qFilter, false, bizPlanId, isOnlySelectBillPlan);
	}

	/**
	 * 根据计划方案实体中的需求数据源信息，获取单据，并在计划方案的默认参数下执行计算
	 * 
	 * @param planId     计划方案ID
	 * @param billEntity 单据实体
	 * @param qFilter    单据筛选条件
	 * @return String 计算日志编码
	 */
	public String autoExecuteSelectPlan4PlanGram(Long planId, String billEntity, QFilter qFilter, boolean is_single_calc, Long bizPlanId, boolean isOnlySelectBillPlan) {

		// 根据计划方案找到对应的分录需求来源
		DynamicObject planprogram = BusinessDataServiceHelper.loadSingleFromCache(planId, "mrp_planprogram");
		// Stays 0 unless an entry is flagged for MRP and its demand source matches billEntity,
		// ignoring case. Only the first such entry is used.
		long resId = 0;
		DynamicObjectCollection entryentity = planprogram.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryentity) {
			if (entry.getBoolean("entryismrpoperat") && StringUtils.equalsIgnoreCase(entry.getString("entrydemandsrc_id"), billEntity)) {
				resId = entry.getLong("resourceregister_id");
				break;
			}
		}
		// The error names the plan program and the entity's display name, so the user can see
		// which data source registration is missing.
		if (resId <= 0) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntity);
			throw new KDBizException(String.format(
					ResManager.loadKDString("计划方案“%1$s”未找到%2$s参与MRP运算的需求数据源。", "AutoExecuteSelectPlanService_0", "mmc-mrp-mservice-controlnode", new Object[0]),
					planprogram.getString("name"), entityType.getDisplayName().toString()));
		}

		Set<String> mIds = new HashSet<>(16);
		Map<Long, List<Object[]>> selectBills = new HashMap(8);
		// billRows is the list stored in the map under resId, so rows added to it later fill
		// selectBills directly.
		List<Object[]> billRows = selectBills.computeIfAbsent(resId, k -> new ArrayList(16));
		Map<String, Map<String, Set<String>>> org2material = new HashMap<>(16);
		FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModelFilter(resId, qFilter);

		// 分录Key
		String billEntryKey = null;
		// Uses the first select field that contains the bill entry id name. For a field shaped
		// like "f(e.id) alias", the text "e.id" splits into ["e","id"] and billEntryKey becomes
		// "e". If that text has no dot, the loop still stops and the key stays null.
		for (String selectField : queryMD.getSelFields()) {
			if (!selectField.contains(DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH))) {
				continue;
			}
			String entryField = selectField.substring(selectField.indexOf("(") + 1, selectField.indexOf(")"));
			String[] split = entryField.split("\\.");
			if (split.length >= 2) {
				billEntryKey = split[0];
			}
			break;
		}
		// 需要计算的单据
		DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(resId, "mrp_resource_dataconfig", "id,number,name");
		StringBuilder billNos = new StringBuilder();
		billNos.append("【").append(mrpDs.getString("name")).append("】：");
		DataSet dataSet = DataSourceUtil.getDataSetByModel(queryMD, QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(),  queryMD.getqFilters(), null));
		try {
			RowMeta rowMeta = dataSet.getRowMeta();
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					// Each column is read only if the row meta has it; a missing column falls back
					// to 0 or an empty string instead of failing the query.
					Long id = this.havProperty(rowMeta, DefaultField.RequireField.BILLID.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.getLong(DefaultField.RequireField.BILLID.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					Long entryid = this.havProperty(rowMeta, DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.getLong(DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					String billNo = this.havProperty(rowMeta, DefaultField.RequireField.BILLNUMBER.getName().toLowerCase(Locale.ENGLISH)) ? (String) MRPUtil.convert(row.getString(DefaultField.RequireField.BILLNUMBER.getName().toLowerCase(Locale.ENGLISH)), "") : "";
					Integer entryseq = this.havProperty(rowMeta, DefaultField.RequireField.BILLENTRYSEQ.getName().toLowerCase(Locale.ENGLISH)) ? (Integer) MRPUtil.convert(row.getInteger(DefaultField.RequireField.BILLENTRYSEQ.getName().toLowerCase(Locale.ENGLISH)), 0) : 0;
					// A bill "SO001" whose entry sequence is 3 shows as "SO001-3" in the label.
					// Sequence 0 leaves the number unchanged.
					if (entryseq > 0) {
						billNo += "-" + entryseq;
					}
					billNos.append(billNo).append('，');
					Long entrymaterial = this.havProperty(rowMeta, DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.get(DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					Long requireorg = this.havProperty(rowMeta, DefaultField.RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					Long configuredcode = this.havProperty(rowMeta, DefaultField.RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.getLong(DefaultField.RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					Long warehouse = this.havProperty(rowMeta, DefaultField.RequireField.WAREHOUSE.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.getLong(DefaultField.RequireField.WAREHOUSE.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					Long planscope = this.havProperty(rowMeta, DefaultField.RequireField.PLANSCOPE.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil.convert(row.getLong(DefaultField.RequireField.PLANSCOPE.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
					// Resolves the effective plan scope from the org, warehouse and material, so
					// rows whose scope column is absent still get a scope.
					planscope = PlanScopeUnit.getPlanScope(planscope, requireorg, warehouse, entrymaterial);
					// Positional layout read by the runner: bill id, entry id, entry key, a fixed
					// 0L, configured code, org. Reordering it breaks the runner.
					Object[] values = new Object[]{id, entryid, billEntryKey, 0L, configuredcode, requireorg};
					billRows.add(values);
					// Each row adds its material, even 0, so mIds is empty only when the query
					// returned no rows.
					mIds.add(entrymaterial.toString());
					Map mid2Scope = (Map) org2material.computeIfAbsent(requireorg.toString(), k -> new HashMap(2));
					Set scopeKey = (Set) mid2Scope.computeIfAbsent(entrymaterial.toString(), k -> new HashSet(2));
					// The key joins scope and configured code with \001. For example, scope 5 and
					// code 0 give "5" + \001 + "0". The outer keys are the org id and the material
					// id as strings.
					scopeKey.add(planscope.toString() + '\001' + configuredcode.toString());
				}
		} finally {
			// Closed in finally so the data set is released even when a row conversion throws.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		// 没有可计算的物料
		if (mIds.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("选单/选料物料不在计算范围内。", "AutoExecuteSelectPlanService_4", "mmc-mrp-mservice-controlnode", new Object[0]));
		}

		// The log is saved before any waiting, so its number exists even if the run later times
		// out or fails.
		DynamicObject caculateLog = createNewLog(planprogram);

		// Drops the trailing full-width comma; at least one row exists here, so the builder always
		// ends with one.
		billNos.setLength(billNos.length() - 1);
		// 检查是否有正在执行的计划，如有则异步等待
		if (GlobalPlanHelper.isExistMRPRunning(planId)) {
			// 使用线程池。
			ThreadPools.executeOnce("autoExecuteSelectPlan4PlanGram", () -> run(billNos.toString(), planId, planprogram, caculateLog, selectBills, mIds, org2material, is_single_calc, bizPlanId, isOnlySelectBillPlan));
		} else {
			// With no active run, the calculation runs on the calling thread and the method
			// returns only after it ends. In the pool branch, exceptions thrown by the task do not
			// reach this caller.
			this.run(billNos.toString(), planId, planprogram, caculateLog, selectBills, mIds, org2material, is_single_calc, bizPlanId, isOnlySelectBillPlan);
		}
		return caculateLog.getString("number");
	}

	/**
	 * Polls every 5 s for at most 10 minutes (600000 ms). It then either marks the log as
	 * error-stopped and throws, or sets the log status and runs MRP.
	 */
	private void run(String billNos, Long planId, DynamicObject planprogram, DynamicObject caculateLog, Map<Long, List<Object[]>> selectBills, Set<String> mIds,
			Map<String, Map<String, Set<String>>> org2material, boolean is_single_calc, Long bizPlanId, boolean isOnlySelectBillPlan) {
		// 是否存在正在运算的计划
		long bigWaitTime = 10*1000*60;
		long waitTime = 0;
		long singleWait = 5000;
		// waitTime grows only after a full sleep, so the loop makes at most 120 sleeps of 5000 ms.
		while (GlobalPlanHelper.isExistMRPRunning(planId) && bigWaitTime > waitTime) {

			try {
				TimeUnit.MILLISECONDS.sleep(singleWait);
				waitTime += singleWait;
			} catch (InterruptedException e) {

				// 运行失败
				throw new KDBizException(e, new ErrorCode("sleep_failed", e.getMessage()));
			}
		}
		// 超时
		if (GlobalPlanHelper.isExistMRPRunning(planId)) {
			// The check is repeated after the loop: if the other run finished during the last
			// sleep, a timed-out loop still goes on to calculate.
			caculateLog.set("calculatestatus", MRPExecuteStatus.ERROR_STOP.getValue());
			Date startDate = caculateLog.getDate("startdate");
			final Date endDate = new Date();
			caculateLog.set("enddate", endDate);
			// 计算用时
			long second = (endDate.getTime() / 1000) - (startDate.getTime() / 1000);
			BigDecimal time = new BigDecimal(second).divide(new BigDecimal(60), 2, RoundingMode.CEILING);
			caculateLog.set("summin", time);
			DynamicObjectCollection entrys = caculateLog.getDynamicObjectCollection("entryentity");
			// The timeout produces one log entry at step 1; its detail message holds the wait
			// time, and its tag holds the bill list.
			DynamicObject logInfo = entrys.addNew();
			logInfo.set("id", ID.genLongId());
			logInfo.set("entrystepseq", 1);
			logInfo.set("entrystepname", Tips.getCalcEnd());
			logInfo.set("entryprocessdata", 0);
			logInfo.set("entryresult", MRPExecuteStatus.ERROR_STOP.getAlias());
			String msg = String.format(ResManager.loadKDString("等待超时，计划方案“%1$s”存在正在运行的计划，等待时长：%2$s分钟，点击详细信息可查看运算单据。", "AutoExecuteSelectPlanService_3",
					"mmc-mrp-mservice-controlnode", new Object[0]), planprogram.getString("name"), time.stripTrailingZeros().toPlainString());
			logInfo.set("entrydetailmsg", msg);
			// MLV标签
			logInfo.set("entrydetailmsg_tag", billNos);
			// Saved before the throw, so the error-stop status and message persist even though the
			// exception ends the call.
			SaveServiceHelper.save(new DynamicObject[] { caculateLog });
			throw new KDBizException(msg);
		}

		// 如果有进行修改，需要使用update方法
		caculateLog.set("calculatestatus", "D");
		SaveServiceHelper.update(new DynamicObject[] { caculateLog });
		// The environment is built from the log just updated, so the runner works under this log's
		// number and settings.
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(caculateLog);
		new MRPRunner4SPlanAndBizPlan(selectBills, mIds, org2material, is_single_calc, bizPlanId, isOnlySelectBillPlan).run(env);
	}

	/**
	 * Creates and persists the log in status "E". The caller later moves it to "D" or to
	 * error-stop. The number comes from the code rule evaluated for the program's create org.
	 */
	private DynamicObject createNewLog(DynamicObject plangram) {
		// 创建一个新的计算日志
		DynamicObject caculateLog = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");

		DynamicObject org = plangram.getDynamicObject("createorg");
		// Requires the plan program to have a create org; its id selects the code rule context.
		String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, org.getPkValue().toString());
		// Throws before anything is saved, so a missing code rule leaves no half-built log.
		if (StringUtils.isBlank(number)) {
			throw new KDBizException(
					ResManager.loadKDString("运算日志编码规则不存在。", "AutoExecuteSelectPlanService_6", "mmc-mrp-mservice-controlnode", new Object[0]));
		}
		String plantype = PlanModel.getPlanType(plangram);
		// The id is assigned before the save so the log can be referenced right after creation.
		Long id = ORM.create().genLongId("mrp_caculate_log");
		caculateLog.set("id", id);
		caculateLog.set("number", number);
		caculateLog.set("createorg", org);
		caculateLog.set("useorg", org);
		// 计算类型:自动
		caculateLog.set("runtype", "A");
		// 计划类型
		caculateLog.set("plantype", plantype);
		// 清理状态
		caculateLog.set("clearstatus", 'A');
		// 单据状态
		caculateLog.set("status", 'C');
		// 生效状态
		caculateLog.set("enable", '1');
		// 计划方案
		caculateLog.set("plangram", plangram.getLong("id"));
		// 方案编码
		caculateLog.set("programnumber", plangram.getString("number"));
		// 方案名称
		caculateLog.set("programname", plangram.getString("name"));
		// 计划运算截止时间
		caculateLog.set("plandate", MRPUtil.normalize(new Date()));
		// 适用于通用场景
		caculateLog.set("iscommon", plangram.get("iscommon"));
		// 适用于定制场景
		caculateLog.set("iscustomize", plangram.get("iscustomize"));
		// 适用于选单选料场景
		caculateLog.set("isselection", plangram.get("isselection"));
		// 不区分资源授权
		caculateLog.set("isnotsetup", plangram.get("isnotsetup"));
		
		// Read on the calling thread, so in the pool branch the creator is still the user who made
		// the request.
		caculateLog.set("creator", RequestContext.get().getCurrUserId());
		// 运算模式
		caculateLog.set("operatmode", ResManager.loadKDString("选单计划", "AutoExecuteSelectPlanService_2",
				"mmc-mrp-mservice-controlnode", new Object[0]));
		caculateLog.set("operatmodekey", "mrp_selectbillplan");
		// 计算状态
		caculateLog.set("calculatestatus", "E");
		// 运算开始时间(选单计划，无其他分录需要填写的值)
		caculateLog.set("startdate", new Date());
		// 控制策略
		caculateLog.set("ctrlstrategy", "7");
		// LLC, BOM check and dates in the past are all off for this select-bill mode.
		caculateLog.set("isllc", false);
		caculateLog.set("isbomcheck", false);
		caculateLog.set("isallowdateinpast", false);
		caculateLog.set("plangramentity", "mrp_planprogram");

		// 复制标签
		DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
		DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
		// The new collection is cleared first; only each tag's fbasedataid reference is copied,
		// one entry per program tag.
		calctags.clear();
		for (DynamicObject tag : plantags) {
			DynamicObject cal = calctags.addNew();
			cal.set("fbasedataid", tag.get("fbasedataid"));
		}
		// 将日志保存到数据库中
		ORM.create().save(caculateLog);
		// 清除计算日志的缓存
		BaseDataServiceHelper.clearCache(caculateLog);
		return caculateLog;
	}

	/**
	 * Returns true when the row meta reports a non-negative index for the field. The row loop
	 * relies on this to skip absent columns.
	 */
	private boolean havProperty(RowMeta rowMeta, String field) {
		return rowMeta.getFieldIndex(field, false) >= 0;
	}
}
