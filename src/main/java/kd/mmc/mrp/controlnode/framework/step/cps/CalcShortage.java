/*
 * Computes the shortage result of a plan run. For each requirement row index held in a custom
 * parameter, it expands the row into BOM components, or into the components of an in-production
 * work order. It allocates available supply rows to each component, recurses on components that
 * are still short, and tries replacement-material plans. Every allocation and shortfall becomes a
 * detail map, and these are written in batches to the entries of a newly saved shortage header.
 * Reservation maps gathered along the way are netted against existing reservation records and
 * created in batches. The requirement table, supply table and CPSSupplyStatNode map are shared
 * mutable state: each allocation subtracts from supply quantities, and rollBack adds them back
 * from the detail rows that recorded them, so a trial allocation must be rolled back before the
 * next one is tried.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSRequireStatNode;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSSupplyStatNode;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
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
 * innerExecute is the entry point. Apart from it and calcShortage, every method here is static and
 * works only on the environment and collections passed in, which lets the replacement logic call
 * createSubEntryShortage recursively with its own staging lists.
 */
public class CalcShortage extends AbstractMRPStep {
	/**
	 * 缓存当前步骤待计算的数据
	 */
	protected Map<String,List<RequireRowData>> cache=new WeakHashMap<>();
	/**
	 * Writes only when the RECORD_DETAIL_LOG config value is the string "1", and then at warn
	 * level.
	 */
	private static Log logger = LogFactory.getLog(CalcShortage.class);

	public CalcShortage(IMRPEnvProvider ctx) {
		super(ctx);
	}
	
	@Override
	public String getStepDesc(Locale locale) {
		// The description is looked up from the resource group by the key CalcShortage_0, so the
		// localized text comes from the bundle and not from the default argument.
		return ResManager.loadKDString("","CalcShortage_0","mmc-mrp-mservice-controlnode",new Object[0]);
	}

	@Override
	protected void innerExecute() {
		// The TXHandle from TX.notSupported spans the whole step, and try-with-resources closes it
		// on every exit, including the early return below.
		try(TXHandle h = TX.notSupported("CalcShortage.execute")){
		//计算结果全存为缺料数据，并按照项目或MTO行号记录相应的需求关系
		//创建结算结果主记录
		boolean isLet=((KDCloudCPSEnv)ctx).isLet();
		// When isLet is false, nothing is calculated or saved; the step only adds the
		// shortageCount parameter to dataAmount. That parameter must already hold a number,
		// because Integer.parseInt rejects null.
		if(!isLet) {
			dataAmount += Integer.parseInt(ctx.getCustomParams("shortageCount"));
			return;
		}
		PlanModel planModel = ctx.getService(PlanModel.class);
		// The header is saved before any calculation so that its generated id exists;
		// batchExecuteSql links every detail entry to shortageObj.getLong("id").
		DynamicObject shortageObj = BusinessDataServiceHelper.newDynamicObject("mrp_cps_shortage");
		shortageObj.set("caculatelog", ctx.getRunLogNumber());
		shortageObj.set("mrpplan", planModel.getPlanId());
		shortageObj.set("createtime", System.currentTimeMillis());
		// 运行类型
		shortageObj.set("runtype", ctx.getRunLog().getString("runtype"));
		SaveServiceHelper.save(new DynamicObject[] { shortageObj });//可重复运行 多次生成单据
		// The initial capacity is only a hint: one requirement can add many rows, one per
		// component, allocation and shortfall.
		List<Map<String, Object>> details = new ArrayList<>(ctx.requireDatas().size());
		List<Map<String, Object>> reserveList = new ArrayList<>(16);
		// Fills details and reserveList. Once details grows past CPSUtil.getDetailSaveBatch,
		// createSubEntryShortage may already write rows and add their number to the shortageCount
		// parameter during this call.
		calcShortage((KDCloudCPSEnv) ctx, details, stepIdx, shortageObj, reserveList);
		if (!details.isEmpty()) {
			// Writes what is left in details and adds the count that batchExecuteSql returns. The
			// next line adds the shortageCount parameter as well, so dataAmount includes the rows
			// flushed earlier.
			dataAmount += CPSUtil.batchExecuteSql(details, shortageObj.getLong("id"),"mrp_cps_shortage.entryentity", false);
			dataAmount += Integer.parseInt(ctx.getCustomParams("shortageCount"));
		}
		// Reservations are netted only when allocation produced any. Existing records for the
		// enabled materials are loaded once, and each new row is compared with them by the same
		// four-part key.
		if (!reserveList.isEmpty()) {
			//相同需求相同供给 扣减已存在的预留数量，已全部预留的不再生成
			Map<String, BigDecimal> reserveMap = new HashMap<>();
			// The keys of the returned map are not used; only the record arrays in its values are
			// read, through the column positions from getReserveColIndex.
			Map<String, List<Object[]>> rowDataMap = ReserveUtil.getReserveRecordByMaterials(ctx, ctx.getEnableMaterialIds());
			Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
			for (Map.Entry<String, List<Object[]>> entry : rowDataMap.entrySet()) {
				for (Object[] reserveRow : entry.getValue()) {
					Integer requireIdIdx = reserveColIndex.get("bill_id");
					Integer requireEntryIdIdx = reserveColIndex.get("billentry_id");
					Integer supplyIdIdx = reserveColIndex.get("bal_id");
					Integer supplyEntryIdIdx = reserveColIndex.get("bal_entryid");
					Integer qtyIdx = reserveColIndex.get("base_qty");
					// The key joins requirement bill id, requirement entry id, supply bill id and
					// supply entry id with underscores. If two existing records share a key, the
					// later one overwrites the earlier, so only its base_qty is compared and
					// quantities are not summed.
					String key = String.format("%s_%s_%s_%s", reserveRow[requireIdIdx],
							reserveRow[requireEntryIdIdx], reserveRow[supplyIdIdx], reserveRow[supplyEntryIdIdx]);
					reserveMap.put(key, (BigDecimal)reserveRow[qtyIdx]);
				}
			}
			// 校验
			Iterator<Map<String, Object>> it = reserveList.iterator();
			while(it.hasNext()){
				Map<String, Object> map = it.next();
				String key = String.format("%s_%s_%s_%s", map.get("bill_id"),
						map.get("billentry_id"), map.get("bal_id"), map.get("bal_entryid"));
				BigDecimal reserveQty = reserveMap.get(key);
				// A row with no existing reservation for the same requirement and supply is kept
				// unchanged.
				if (reserveQty == null) {
					continue;
				}
				BigDecimal qty = (BigDecimal) map.get("qty");
				// Example: a new qty of 8 against an existing 5 leaves 3 in both qty and base_qty,
				// while a new qty of 5 or less is removed. Both fields are derived from qty, so a
				// base_qty that differed from qty before is replaced.
				if (qty.compareTo(reserveQty) > 0) {
					map.put("qty", qty.subtract(reserveQty));
					map.put("base_qty", qty.subtract(reserveQty));
					map.put("", qty.subtract(reserveQty));
				} else {
					it.remove();
				}
			}
			if (!reserveList.isEmpty()) {
				// 分批生成预留
				int batch = (Integer) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
				int idx = 0, listSize = reserveList.size();
				// subList receives idx before the increment. For example, 250 rows with a batch of
				// 100 give [0,100) and [100,200) in the loop, then [200,250) in the tail. With
				// exactly 200 rows, the loop stops at 100 and the tail takes [100,200), so the
				// last full batch is always written by the tail.
				while (idx + batch < listSize) {
					List<Map<String, Object>> subList = reserveList.subList(idx, idx += batch);
					// Each batch gets a new empty HashSet, so nothing placed in it carries over
					// from one batch to the next.
					ReserveUtil.createReserveRecord(ctx, subList, new HashSet<String>());
				}
				if (listSize > idx) {
					List<Map<String, Object>> subList = reserveList.subList(idx, listSize);
					ReserveUtil.createReserveRecord(ctx, subList, new HashSet<String>());
				}
			}
		}
		}
	}

	/**计算缺料 与 计划运算日志 记录行数 中关于缺料的数据。<p/>
	 * @param ctx
	 * @param details
	 * @param stepIdx
	 * @param shortageObj
	 * @param reserveList
	 */
	private void calcShortage(KDCloudCPSEnv ctx, List<Map<String, Object>> details,
							  int stepIdx, DynamicObject shortageObj, List<Map<String, Object>> reserveList) {
		// Wraps the per-requirement loop in progress logging. Sub-step row 0 is created under
		// stepIdx and updated after every requirement; its elapsed time is written once at the
		// end.
		long start = System.currentTimeMillis();
		IMRPExecuteLogRecorder lr = ctx.createLogRecorder();//从环境获取计划运行日志记录器
		lr.createSubStepLog(0, ResManager.loadKDString("","CalcShortage_1","mmc-mrp-mservice-controlnode",new Object[0]),stepIdx);//创建子步骤日志
		lr.saveStepLog(false);
		// The requirement indexes and the key-part flags arrive as JSON strings in custom
		// parameters. The requirement rows are processed in the order of that JSON array.
		List<Integer> requireIndexs = JSON.parseArray(ctx.getCustomParams("cps_requireindexs"),Integer.class);
		Map<Integer,Boolean> existKeyPartMap = JSON.parseObject(ctx.getCustomParams("cps_existkeypart"),Map.class);
		// One map is shared by every requirement row and every recursion level of this run. Any
		// node found in it for a supply index lowers the quantity still usable from that supply,
		// and allocations adjust its max quantity.
		Map<Integer,CPSSupplyStatNode> allUsedSupplys = new HashMap<>();
		int count=0;
		for(Integer reqRowIdx:requireIndexs) {
			// Called before each requirement row, so the environment is checked between rows but
			// not inside one row's recursive allocation.
			ctx.testEnvStatus();
			calcRequireShortage(ctx,details,reqRowIdx,shortageObj,existKeyPartMap,reserveList,allUsedSupplys);
			count++;
			// Example: with 10 indexes, after the third row the message receives 3 as done and 7
			// as remaining.
			lr.updateSubStepLog(0, "entrydetailmsg",String.format(ResManager.loadKDString("已计算需求数据：%1$s行，剩余需求数据:%2$s行。","CalcShortage_3","mmc-mrp-mservice-controlnode",new Object[0]),count,requireIndexs.size()-count));//更新1行日志
			lr.saveStepLog(false);//不立即保存日志
		}
		// Milliseconds are converted to minutes as a double; for example, 90,000 ms gives 1.5.
		double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;//单位为分钟
		lr.updateSubStepLog(0, "entryoperatmin", time);//更新表体1行指定列的值，此处更新操作耗时
	}

	/**
	 * 分解需求数据按满足程度拆分成缺料数据
	 * @param ctx
	 * @param details
	 * @param reqRowIdx 待分解的需求数据行号
	 * @param shortageObj
	 * @param existKeyPartMap
	 * @param reserveList
	 * @param allUsedSupplys
	 */
	public synchronized static void calcRequireShortage(KDCloudCPSEnv ctx, List<Map<String, Object>> details,
			Integer reqRowIdx, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap,
			List<Map<String, Object>> reserveList, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// synchronized on a static method locks CalcShortage.class, so calls from any instance or
		// thread run one at a time over the shared tables. The trace span is closed in finally
		// even when the calculation throws.
		TraceSpan ts=Tracer.create("CalcShortage.calcRequireShortage","calcRequireShortage");
		try{
			calcRequireShortageImpl(ctx,details,reqRowIdx,shortageObj,existKeyPartMap,reserveList,allUsedSupplys);
		    // Clears the row's QTY after the calculation, even when the Impl returned early for a
		    // non-positive demand. If the Impl throws, this line is skipped.
		    ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(), reqRowIdx, BigDecimal.ZERO);	
		}finally {
			ts.close();
		}
	}

	
	/**
	 * Handles one top-level requirement row. It writes a detail row for the row itself and then,
	 * if components exist, calls createSubEntryShortage at level 0, so the component rows are
	 * written at level 1.
	 */
	private static void calcRequireShortageImpl(KDCloudCPSEnv ctx, List<Map<String, Object>> details, Integer reqRowIdx,
			DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		RequirementDataTable requireTbl = ctx.requireDatas();
		RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);//根据需求数据行 拿当前需求行
		// A missing QTY counts as zero, and the check below then skips the row without writing any
		// detail.
		BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()),
				BigDecimal.ZERO);
		if (netDemand.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		reqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
		// Keeps the demand from before yield adjustment, which is written as originsupplyqty while
		// adjustqty may carry the yield-adjusted amount.
		BigDecimal srcDemandQty = netDemand;
		// reqData is passed both as the row to expand and as the top requirement, so any
		// work-order components found are re-labelled with this row's own bill fields.
		List<RequireRowData> bomEntrys = findSubEntrys(ctx, reqData, netDemand,reqData,ctx.supplyDatas(),existKeyPartMap);//获取 当前需求行 下级BOM的BOMENTRY
		// With no components, the row becomes a single detail whose adjustqty and originsupplyqty
		// are both the full demand. Its QTY is zeroed, and no supply matching or recursion
		// happens.
		if (bomEntrys.isEmpty()) {
			HashMap<String, Object> row = new HashMap<>();
			// 原始数据
			MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);
			// 结果数据
			row.put("origindemanddate", reqData.getValue(DefaultField.RequireField.CPSDATE.getName()));// 结算日期赋值给原始需求日期
			row.put("adjustqty", netDemand);
			row.put("originsupplyqty", srcDemandQty);
			row.put("iskeypart", reqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
			row.put("existkeypart", reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
			row.put("replaceplan", reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
			row.put("replacepriority", reqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
			row.put("ismainreplace", reqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
			row.put("isreplace", reqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
			details.add(row);
			reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
			return;
		}
		//计算是否启用良率
		if(ctx.isYield()) {
			// Yield is applied only when components exist, so a leaf row's demand is never
			// yield-adjusted. The adjusted amount replaces __MERGE_REQQTY_ and is the parent
			// demand handed to the components.
			Object myield=reqData.getValue(DefaultField.RequireField.YIELD.getName());
			BigDecimal yield = MRPUtil.toBigDecimal(myield);
			// 计算良率 把需求改为待继续计算的数量
			netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand,ctx,false);
			reqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
		}
		// The top row is added before its components, so in details it precedes every row the
		// recursion produces for it.
		HashMap<String, Object> row = new HashMap<>();
		// 原始数据
		MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);
		
		// 结果数据 未满足的情况
		row.put("adjustqty", netDemand);
		row.put("origindemanddate", reqData.getValue(DefaultField.RequireField.CPSDATE.getName()));// 结算日期赋值给原始需求日期
		row.put("originsupplyqty", srcDemandQty);
		row.put("iskeypart", reqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
		row.put("existkeypart", reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
		row.put("replaceplan", reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
		row.put("replacepriority", reqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
		row.put("ismainreplace", reqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
		row.put("isreplace", reqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
		details.add(row);
		reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
		// The returned coverable quantity is discarded, so the top row's adjustqty stays at the
		// full demand, whatever the components' supply can cover.
		createSubEntryShortage(ctx, details, netDemand, bomEntrys, 0, reqData, shortageObj, existKeyPartMap,
				reserveList, allUsedSupplys);// 计算下级BOM的物料 netDemand为当前物料计算的缺料数
	}
	
	//计算子件的供需及缺料
	@SuppressWarnings(value = {"rawtypes","unchecked"})
	private static BigDecimal createSubEntryShortage(KDCloudCPSEnv ctx, List<Map<String, Object>> details,
			BigDecimal parentNetDemand, List<RequireRowData> bomEntrys, int llc, RequireRowData topReqData,
			DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// Allocates supply to each component in bomEntrys for parentNetDemand parent units. It
		// returns how many parent units the components can cover, limited by the most constraining
		// component, and the callers subtract this from their demand to get what remains
		// uncovered.
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		// Rows written by this call use the parent's level plus one. getReplaceQty decrements its
		// copy first, so replacement rows land on the same level as the component they replace.
		llc++;
		BigDecimal shortage = parentNetDemand;
		// With no components, or with a zero parent demand, the result is zero covered units and
		// nothing is written. If every component is skipped below, the result stays at
		// parentNetDemand.
		if (bomEntrys.isEmpty()) {//下级BOM为空 则 装配量为0
			return BigDecimal.ZERO;
		}
		if (parentNetDemand.compareTo(BigDecimal.ZERO) == 0) {//父需求数 为0 则 装配量为0 不存在计算供需为0的情况
			return BigDecimal.ZERO;
		}
		// These staging lists hold one component's rows and reservations, so the replacement logic
		// can roll them back before they move into details. The onWork lists hold trial rows for
		// in-production supplies.
		List<Map<String, Object>> replaceDetails = new ArrayList<>(16);
		List<Map<String, Object>> replaceReserveList = new ArrayList<>(16);
		List<Map<String, Object>> onWorkDetail = new ArrayList<>(16);
		List<Map<String, Object>> onWorkReserveDetail = new ArrayList<>(16);

		PlanModel planModel = ctx.getService(PlanModel.class);
		// Maps each resource register id of the plan's scentryentity rows to its reserve type for
		// createCPSReserveDatas. The map is rebuilt on every call, including each recursive one.
		Map<String, String> reserveType = new HashMap<>(8);
		DynamicObjectCollection col = planModel.getPlan().getDynamicObjectCollection("scentryentity");
		for (DynamicObject entry : col) {
			reserveType.put(entry.getString("resourceregisters.id"), entry.getString("reservetype"));
		}
		// Replacement structures for this component list, looked up by replace plan id in
		// getReplaceQty.
		Map<String, ReplaceStruct> replaceMap = CPSUtil.getReplaceMap(ctx, bomEntrys);
		CPSSupplyStatNode node = null;
		//循环BOM实例 取每个子项 生成 供需关系
		for (RequireRowData subReqData : bomEntrys) {
			// In key-part mode, components whose __EXIST_KEYPART__ flag is not true (null counts
			// as false) are skipped, so they neither get supply nor limit the covered quantity.
			if(ctx.isKeyPart() && !MRPUtil.convert(subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
				continue;
			}
			// 取子件用量
			BigDecimal unitUseQty = MRPUtil.convert(subReqData.getBigDecimal(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO);
			// A zero or missing unit quantity skips the component and normalizes the field to
			// ZERO. This also guarantees the division in the final min calculation never divides
			// by zero.
			if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
				subReqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ZERO);
				continue;
			}
			//固定损耗
			BigDecimal fixScrap = BigDecimal.ZERO;
			// Fixed scrap counts only when scrap ration is enabled; otherwise it stays zero in
			// both the demand and the min calculation.
			if (ctx.isScrapRation()) {
				fixScrap = MRPUtil.convert(subReqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
			}
			if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,unitQty:%s,isScrapRation:%s,reqData:%s",unitUseQty,ctx.isScrapRation(),subReqData));
			}
			
			// A null amount type is treated as an empty string, so it falls into the proportional
			// branch.
			String qtyType = subReqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null ? ""
					: (String) subReqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
			BigDecimal netDemand = BigDecimal.ZERO;
			// For type "B" the demand does not scale with the parent: a unit quantity of 3 with a
			// scrap of 1 gives 4 for any parent quantity.
			if ("B".equals(qtyType)) {
				netDemand = unitUseQty.add(fixScrap);
			} else {
				Object unit = subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
				// The parent quantity times the unit quantity, through multiply2 with the
				// component's base unit, plus fixed scrap. Without any unit rounding, a parent of
				// 10, a unit of 2 and a scrap of 1 give 21.
				netDemand = MRPUtil.multiply2(ctx, unit, parentNetDemand, unitUseQty).add(fixScrap);// 数量和损耗乘基本用量
			}
			// 更新需求数量
			subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);//netDemand更新进了CPSREQStruct的bomEntrys中
			// A component already linked to a supply row through __SUPPLY_IDX__ draws on that
			// supply first, before general supply matching.
			if (subReqData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) != null) {//投产的子件 用此物料满足 宗量还是
				// 公制还是 填充需求
				RowData supply = supplyTbl.fetchRow(subReqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
				// Usable quantity is the supply row's QTY minus the node's BOM and
				// dependent-supply consumption when a node exists for that supply index.
				BigDecimal recQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
				node = allUsedSupplys.get(subReqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
				if (node != null) {
					recQty = recQty.subtract(node.getConsumeQty4BOM());
					// 已分配给需求子件；由于需求此处的数量尚未分解，所以直接扣减；
					recQty = recQty.subtract(node.getConsumeQty4DepSupply());
				}
				// A linked supply with nothing usable left is ignored, and the component goes
				// straight to the checks that follow.
				if (recQty.compareTo(BigDecimal.ZERO) > 0) {
					HashMap<String, Object> row = new HashMap<>();
					// 原始数据
					MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
					row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
					row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
					row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
					row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
					row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
					row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
					row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
					row.put("ismainreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
					row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
					// 结果数据
					row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
					// These rows are always marked handled and dated with the plan date, and their
					// supply bill type comes from the CalcNetDemand_11 resource key.
					row.put("ishandle", true);
					row.put("supplybilltype", ResManager.loadKDString("","CalcNetDemand_11","mmc-mrp-mservice-controlnode",new Object[0]));
					row.put("supplydate", ctx.getPlanDate().getTime());
					row.put("isvirtual", supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()));// 虚拟供给标识
					// The supply index stored under idx is what lets rollBack return this quantity
					// to the supply table.
					row.put("idx", subReqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));

					// When the linked supply covers everything, the row goes straight to details,
					// not to the staging list. The continue then skips shortage rows, replacement
					// and the covered-quantity limit for this component.
					if (netDemand.compareTo(recQty) <= 0) {
						row.put("supplyqty", netDemand);
						row.put("srcdemandqty", netDemand);
						row.put("originsupplyqty", netDemand);
						supply.update(DefaultField.SupplyField.QTY.getName(), MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName())).subtract(netDemand));// 供给数量中减掉使用量
						details.add(row);
						if (node != null) {
							node.setMaxQty(node.getMaxQty().subtract(netDemand));
						}
						continue;// 投产子件计算完成
					} else {
						// Partial cover: for example, a need of 21 against 15 usable writes a row
						// of 15, lowers the supply by 15 and leaves 6 for general matching. Unlike
						// the full-cover case, this row is staged in replaceDetails.
						row.put("supplyqty", recQty);
						row.put("srcdemandqty", recQty);
						row.put("originsupplyqty", recQty);
						supply.update(DefaultField.SupplyField.QTY.getName(), MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName())).subtract(recQty));
						netDemand = netDemand.subtract(recQty);
						replaceDetails.add(row);
						if (node != null) {
							node.setMaxQty(node.getMaxQty().subtract(recQty));
						}
					}
				}
			}

			// A component whose exception number contains "87" gets one row carrying its remaining
			// demand as srcdemandqty and no supply. The continue skips matching, recursion,
			// replacement and the covered-quantity limit for it.
			if (MRPUtil.convert(subReqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "").contains("87")) {// 不满足动态计算条件
				HashMap<String, Object> row = new HashMap<>();// 用于记录结果数据
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);

				row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
				row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
				row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
				// 结果数据
				row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
				row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
				row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
				row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
				row.put("ismainreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
				row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
				row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
				row.put("srcdemandqty", netDemand);
				details.add(row);
				continue;// 不满足动态计算条件 继续下一个需求
			}

			// 满足BOM展开条件 由其他物料满足 则用替代/提前期/外购 满足
			BigDecimal qty = netDemand;// 在开始分配供给之前确定需求量
			// qty keeps the demand left after any linked supply, before general matching, and is
			// later handed to getReplaceQty as the original quantity. The candidate supply indexes
			// come from DataMatchUtils based on the component row.
			List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, subReqData, ctx);// 根据物料的参照类型，自动查询可用供给
			// 启用供给时考虑到期日
			MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, subReqData);
			Object strategyId = subReqData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
			// 供应关系优先级【物料级】
			Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
			// Priority sorting by supply org and plan strategy, followed by the comparator, runs
			// only when fast search mode is off. Reserve-based ordering is applied afterward in
			// both modes.
			if (!isFastEnable) {
				supplys = supplyTbl.sortByPriority(subReqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
						supplys, strategyId == null ? null : String.valueOf(strategyId));
				supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
			}
			// 排序供应关系
			supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, subReqData);
			// Supplies are consumed in list order until the component's demand reaches zero.
			for (Integer supplyIdx : supplys) {
				RowData supply = supplyTbl.fetchRow(supplyIdx);
				// 否则使用供货
				BigDecimal supplyQty = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), supplyIdx), BigDecimal.ZERO);
				// Supplies whose QTY is zero or less, and virtual supplies, are skipped.
				if (supplyQty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;// 无供给量，略过
				}
				// 如果是虚拟供应，跳过；虚拟供给只用来在复杂BOM中做数量的对冲，不用于下级的匹配。
				Boolean isVirtual = MRPUtil.convert(
						supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()), Boolean.FALSE);
				if (isVirtual) {
					continue;
				}
				// Allocation is subtracted from the raw table quantity, not from the node-reduced
				// figure. For example, a table quantity of 50 with 30 already consumed allows 20,
				// and allocating 20 leaves 30 in the table.
				BigDecimal oriSupplyQty = supplyQty;
				// 扣减当前供给已用量；
				node = allUsedSupplys.get(supplyIdx);
				if (node != null) {
					// 向下刚刚分配给子件的；
					supplyQty = supplyQty.subtract(node.getConsumeQty4BOM()).subtract(node.getConsumeQty4DepSupply())//
							.subtract(node.getConsumeQty4Dep());
					// Consumption of BOM, dependent supply and dependent need are all deducted; if
					// nothing remains, this supply is skipped.
					if (supplyQty.compareTo(BigDecimal.ZERO) <= 0) {
						continue;// 供给尽数被抢占掉
					}
				}

				// An in-production supply that has its own requirement row in this run is used
				// only as far as its components can be covered; any other supply is used as
				// ordinary stock.
				Boolean isOnWork = MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.ISONWORK.getName()),
						Boolean.FALSE);
				Integer findSupOrReqIndex = isOnWork ? MRPUtil.findSupOrReqIndex(ctx, false, supplyIdx) : -1;
				if (findSupOrReqIndex >= 0) {// 如果供给为运算中有需求行的投产工单，调整工单投产量；否则按普通供给使用
					// Expands the work order's components at the full usable quantity, re-labelled
					// with the top requirement's bill fields.
					List<RequireRowData> subBomEntrys = findSubEntrys(
							ctx, ctx.requireDatas().fetchRow(findSupOrReqIndex),
							supplyQty, topReqData,supplyTbl,existKeyPartMap);
					// Caps the amount to try at the component's remaining demand.
					if (netDemand.compareTo(supplyQty) < 0) {
						supplyQty = netDemand;
					}
					// A trial run finds how many work-order units its components can cover; the
					// rollBack right after returns every quantity it took and clears both onWork
					// lists.
					supplyQty = createSubEntryShortage(ctx, onWorkDetail, supplyQty, subBomEntrys, llc,
							 topReqData, null, existKeyPartMap, onWorkReserveDetail,allUsedSupplys);
					rollBack(ctx, onWorkDetail, onWorkReserveDetail,allUsedSupplys);
					// If no unit can be covered, the work-order supply is not used for this
					// component.
					if (supplyQty.compareTo(BigDecimal.ZERO) == 0) {
						continue;// 子项无法满足，不使用该投产供给
					}
					// The real run is done with the covered amount from the trial, and its own
					// result becomes the quantity taken. For example, a need of 6 against a supply
					// of 10 is capped to 6; if the trial covers 4, the real run takes 4.
					supplyQty = createSubEntryShortage(ctx, onWorkDetail, supplyQty, subBomEntrys, llc,
							 topReqData, null, existKeyPartMap, onWorkReserveDetail,allUsedSupplys);
					// 由于供子件给了该供给，所以不计为找父/伙伴需求的供给
					if (node != null) {
						node.setMaxQty(node.getMaxQty().subtract(supplyQty));
					}
					// 修改需求数量
					BigDecimal requireQty = MRPUtil.convert(
							ctx.requireDatas().getValue(DefaultField.RequireField.QTY.getName(), findSupOrReqIndex),
							BigDecimal.ZERO);
					// Lowers the work order's own requirement QTY by what was taken; rollBack adds
					// this back if the allocation is undone later.
					ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(), findSupOrReqIndex,
							requireQty.subtract(supplyQty));
					// The work order's component rows move into the staging lists ahead of the row
					// for the work order itself.
					replaceDetails.addAll(onWorkDetail);
					onWorkDetail.clear();
					replaceReserveList.addAll(onWorkReserveDetail);
					onWorkReserveDetail.clear();
				}

				// One row pairs the component with this supply; it records both the requirement
				// and the supply fields.
				HashMap<String, Object> row = new HashMap<>();// 用于记录结果数据
				// 原始数据
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
				// putSupply receives the same level as putRequire, so the supply side is tagged
				// with the component's level.
				MRPDataBalanceResolver.putSupply(ctx, row, supply, llc);
				row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
				// 判断供给是存储类数据还是订单类数据
				row.put("ishandle", MRPUtil.convert(
						supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));
				row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
				row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
				row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
				row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
				row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
				row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
				row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
				row.put("ismainreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
				row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
				row.put("isvirtual", supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()));// 虚拟供给标识

				// The supply is fully used: for example, a need of 6 against 4 usable writes 4,
				// leaves 2 to cover, and the table QTY drops by 4.
				if (netDemand.compareTo(supplyQty) >= 0) {// 供给全部分配给该需求
					netDemand = netDemand.subtract(supplyQty);
					row.put("supplyqty", supplyQty);
					row.put("srcdemandqty", supplyQty);
					row.put("originsupplyqty", supplyQty);
					// 更新供给数量
					supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), supplyIdx,
							oriSupplyQty.subtract(supplyQty));
				} else {// 供给充足，需求全部数量均由该供给满足。
					// The supply covers the rest: for example, a need of 2 against 5 usable writes
					// 2, the table QTY drops by 2, and the need becomes zero.
					row.put("supplyqty", netDemand);
					row.put("srcdemandqty", netDemand);
					row.put("originsupplyqty", netDemand);
					// 更新供给数量
					supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), supplyIdx,
							oriSupplyQty.subtract(netDemand));
					netDemand = BigDecimal.ZERO;
				}
				// 供给记录
				row.put("idx", supplyIdx);
				// The reservation rows built from this allocation go to replaceReserveList, so
				// rolling back the component also discards them.
				replaceDetails.add(row);
				// 设置供给的预留信息
				ReserveUtil.createCPSReserveDatas(planModel, replaceReserveList, reserveType, subReqData, supply, row,
						topReqData);
				// Remaining supplies are not visited once the component is fully covered.
				if (netDemand.compareTo(BigDecimal.ZERO) == 0) {//需求数量 为0 继续下一项子项
					break;
				}
			}

			// __MERGE_REQQTY_ now holds what general matching could not cover.
			subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
			// 如果分配了供给，仍然存在数量缺口
			if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
				// The shortage row's originsupplyqty is the uncovered amount before yield, and its
				// advice text comes from the CalcShortage_2 resource key.
				HashMap<String, Object> row = new HashMap<>();// 用于记录结果数据
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
				// 结果数据
				row.put("adjustsuggest", ResManager.loadKDString("","CalcShortage_2","mmc-mrp-mservice-controlnode",new Object[0]));
				row.put("originsupplyqty", netDemand);
				row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
				row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
				row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
				row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
				row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
				row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
				row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
				row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
				row.put("ismainreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
				row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
				// The component's own BOM is expanded at the uncovered amount so that it can be
				// built from its children.
				List<RequireRowData> subEntrys = findSubEntrys(
						ctx, subReqData, netDemand, topReqData, supplyTbl, existKeyPartMap);
				//找到下级BOM
				if (!subEntrys.isEmpty() && ctx.isYield()) {
					// Yield is applied only when the component has children; srcdemandqty is set
					// only in that case.
					Object myield = subReqData.getValue(DefaultField.RequireField.YIELD.getName());
					BigDecimal yield = MRPUtil.toBigDecimal(myield);
					netDemand = MRPUtil.calcYield(yield,
							subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand,ctx,false);
					subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
					row.put("srcdemandqty", netDemand);
				}
				// 建议操作，始终是少了多少补充多少；所以原始供给数量就是缺料数量
				BigDecimal childQty = createSubEntryShortage(ctx, replaceDetails, netDemand, subEntrys, llc,
						topReqData, null, existKeyPartMap, replaceReserveList,allUsedSupplys);//处理完下级BOM后 返回次级BOM的缺少数量
				// The plan date is written as supplydate only when the children can cover some of
				// the amount.
				if (childQty.compareTo(BigDecimal.ZERO) > 0) {
					row.put("supplydate", ctx.getPlanDate().getTime());
				}
				// Example: with 6 uncovered and children covering 4, adjustqty becomes 2, and that
				// 2 is also the amount used in the covered-quantity limit below.
				netDemand = netDemand.subtract(childQty);//需求量复原 去掉投产的数量
				row.put("adjustqty", netDemand);//缺少数量
				replaceDetails.add(row);
			}
			// 判断是否需要替代或返回初始状态
			if (ctx.isReplace()) {
				// getReplaceQty changes the amount only for generated rows (row index -1) whose
				// replace plan is found in replaceMap; otherwise it returns netDemand unchanged.
				netDemand = getReplaceQty(ctx, topReqData, subReqData, replaceMap, replaceDetails, null,
						existKeyPartMap, replaceReserveList, qty, netDemand, llc, parentNetDemand, allUsedSupplys);
			}
			// The component's staged rows and reservations are committed only after replacement
			// has had its chance to roll them back.
			details.addAll(replaceDetails);
			replaceDetails.clear();
			reserveList.addAll(replaceReserveList);
			replaceReserveList.clear();
			// For non-generated rows with replacement on, a proportional component limits the
			// result to the parent quantity minus the raw remaining amount, with no division by
			// unit quantity.
			if (ctx.isReplace() && subReqData.getRowIdx() != -1) {//启用替代且非生成的替代行
				if ("B".equals(qtyType)) {
					// 设置所有的数量为0
					if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
						// For type "B", any remaining amount drops the covered parent quantity to
						// zero, because the component does not scale with the parent.
						shortage = BigDecimal.ZERO;
					}
				} else {// 公制
					// Example: parent 10 with 3 remaining gives a limit of 7. The smaller of this
					// and the current result is kept.
					BigDecimal min = parentNetDemand.subtract(netDemand);
					shortage = shortage.compareTo(min) >= 0 ? min : shortage;
				}
			} else {// 宗量取最小值
				if ("B".equals(qtyType)) {
					// 设置所有的数量为0
					if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
						shortage = BigDecimal.ZERO;
					}
				} else {// 公制
					// Converts the remaining component amount back into parent units. With a
					// parent of 10, a unit of 2, no scrap and 6 remaining, 6/2 = 3 gives a limit
					// of 7. If scrap exceeds the remaining amount, the limit rises above the
					// parent quantity and does not lower the result.
					BigDecimal min = parentNetDemand.subtract(//用当前父件数-缺少的子件数
							netDemand.subtract(fixScrap).divide(unitUseQty, 10, RoundingMode.HALF_UP));
					shortage = shortage.compareTo(min) >= 0 ? min : shortage;//取最小的父件数量
				}
			}
			// Only the top-level call gets a non-null shortageObj, because every recursive and
			// replacement call passes null. The interim flush therefore happens only at level 1,
			// checked after each component. shortageCount grows by the current list size before it
			// is written.
			if(shortageObj != null && details.size()>CPSUtil.getDetailSaveBatch(ctx)) {
				if(ctx.getCustomParams("shortageCount") ==null) {
					ctx.putCustomParams("shortageCount", String.valueOf(details.size()));
				}else {
					ctx.putCustomParams("shortageCount", String.valueOf(Integer.parseInt(ctx.getCustomParams("shortageCount"))+details.size()));
				}
					CPSUtil.batchExecuteSql(details,shortageObj.getLong("id"),"mrp_cps_shortage.entryentity", false);
			}
		}
		// The result is the parent quantity the most limiting component can cover. For example,
		// parent 10 with one component fully covered and another limited to 7 returns 7, so
		// callers subtract it to find what is still short.
		return shortage;
	}
	
	//计算替代
	private static BigDecimal getReplaceQty(KDCloudCPSEnv ctx, RequireRowData topReqData, RequireRowData subReqData,
			Map<String, ReplaceStruct> replaceMap, List<Map<String, Object>> details, DynamicObject shortageObj,
			Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, BigDecimal originQty,
			BigDecimal netDemand, int llc, BigDecimal parentNetDemand, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// The plan id is turned into a string with String.valueOf, so a missing value becomes
		// "null" for the lookup in replaceMap.
		String replacePlanId = String.valueOf((Object) subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
		ReplaceStruct struct = replaceMap.get(replacePlanId);
		// Offsets the increment that createSubEntryShortage applies, so replacement rows stay at
		// the replaced component's level.
		llc--;//层级计算 减一
		// Only generated rows (row index -1) with a known plan are recalculated; any other row
		// keeps its remaining demand.
		if (struct != null && subReqData.getRowIdx() == -1) {// 是替代件(生成的数据)
			netDemand = calcReplace4BOM(ctx, topReqData, subReqData, details, shortageObj, existKeyPartMap,
					reserveList, originQty, netDemand, llc, struct, allUsedSupplys);
		}
		return netDemand;
	}
	
	/**
	 * Chooses how to recalculate a generated component from its plan's replacement strategy code,
	 * and returns the demand that remains uncovered after replacement. Every branch rolls back or
	 * replaces the staged rows before running createSubEntryShortage again.
	 */
	private static BigDecimal calcReplace4BOM(KDCloudCPSEnv ctx, RequireRowData topReqData, RequireRowData subReqData,
			List<Map<String, Object>> details, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap,
			List<Map<String, Object>> reserveList, BigDecimal originQty, BigDecimal netDemand, int llc,
			ReplaceStruct struct, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// 取优先级 计算替代物料
		String key = String.format("",
				struct.getMainReplaceM().getRequireRowData().getString((DefaultField.RequireField.BILLID.getName())),
				struct.getMainReplaceM().getRequireRowData().getString((DefaultField.RequireField.BILLENTRYID.getName())),
				struct.getMainReplaceM().getRequireRowData().getString((DefaultField.RequireField.REPLACEPLAN.getName())),
				struct.getMainReplaceM().getMaterial(), llc);
		// The two strategy codes below are handled explicitly; any other code falls to the last
		// branch. A priority stored in the custom parameters under the built key forces a single
		// replacement material to be used.
		String replaceStra = struct.getReplaceStra();
		// When a priority is stored, the matching replacement and its group are recalculated after
		// a rollBack; the break stops at the first match. With no stored priority, a shortage goes
		// to getBatchReplaceQty and full cover goes to getMainReplaceQty.
		if ("1001".equals(replaceStra)) {
			if (ctx.getCustomParams(key) != null) {
				String priority = ctx.getCustomParams(key);
				for (ReplaceMaterialStruct rpStruct : struct.getReplaceMs()) {
					if (priority.equals(rpStruct.getPriority().toString())) {
						// Staged rows are rolled back before the forced replacement, so its
						// allocation starts from restored supply quantities.
						rollBack(ctx, details, reserveList, allUsedSupplys);
						List<RequireRowData> bomEntrys = new ArrayList<>();
						bomEntrys.add(rpStruct.getRequireRowData());
						bomEntrys.addAll(rpStruct.getRepMaterials().values());
						// forceChangeReplace is set to false around every nested calculation and
						// back to true afterward. If createSubEntryShortage throws, the flag stays
						// false.
						ctx.forceChangeReplace(false);
						BigDecimal qty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
								shortageObj, existKeyPartMap, reserveList,allUsedSupplys);
						ctx.forceChangeReplace(true);
						// The covered parent quantity is subtracted from the original amount, so
						// netDemand becomes what the forced replacement leaves uncovered.
						netDemand = originQty.subtract(qty);
						break;
					}
				}
			} else {
				if (netDemand.compareTo(BigDecimal.ZERO) > 0) {//存在缺少数量
					netDemand = getBatchReplaceQty(ctx, details, llc, topReqData, shortageObj, existKeyPartMap,
							reserveList, originQty, struct,allUsedSupplys);
				} else {//不缺少
					netDemand = getMainReplaceQty(ctx, details, originQty, llc, topReqData, shortageObj, existKeyPartMap,
							reserveList, struct, allUsedSupplys);
				}
			}
		} else if ("1003".equals(replaceStra)) {
			// Same stored-priority path as above but without a break, so each replacement carrying
			// that priority is recalculated in turn after a rollBack and the last one determines
			// netDemand. With no stored priority, a shortage goes to getMixReplaceQty.
			if (ctx.getCustomParams(key) != null) {
				String priority = ctx.getCustomParams(key);
				for (ReplaceMaterialStruct rpStruct : struct.getReplaceMs()) {
					if (priority.equals(rpStruct.getPriority().toString())) {
						rollBack(ctx, details, reserveList, allUsedSupplys);
						List<RequireRowData> bomEntrys = new ArrayList<>();
						bomEntrys.add(rpStruct.getRequireRowData());
						bomEntrys.addAll(rpStruct.getRepMaterials().values());
						ctx.forceChangeReplace(false);
						BigDecimal qty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
								shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
						ctx.forceChangeReplace(true);
						netDemand = originQty.subtract(qty);
					}
				}
			} else {
				if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
					netDemand = getMixReplaceQty(ctx, details, llc, topReqData, shortageObj, existKeyPartMap,
							reserveList, originQty, struct, allUsedSupplys);
				} else {
					netDemand = getMainReplaceQty(ctx, details, originQty, llc, topReqData, shortageObj, existKeyPartMap,
							reserveList, struct, allUsedSupplys);
				}
			}
		} else {
			// getReplaceQty calls this only for rows with index -1, so from that caller the mixed
			// calculation is the branch taken.
			if (subReqData.getRowIdx() == -1) {
				netDemand = getMixReplaceQty(ctx, details, llc, topReqData, shortageObj, existKeyPartMap, reserveList,
						originQty, struct, allUsedSupplys);
			} else {
				netDemand = getMainReplaceQty(ctx, details, originQty, llc, topReqData, shortageObj, existKeyPartMap,
						reserveList, struct, allUsedSupplys);
			}
		}
		return netDemand;
	}
	
	/**
	 * 计算主替代件
	 * 
	 * @param ctx
	 * @param details
	 * @param originQty 参与运算的需求量
	 * @param llc
	 * @param topReqData
	 * @param shortageObj
	 * @param existKeyPartMap
	 * @param reserveList
	 * @param struct
	 * @param allUsedSupplys
	 * @return
	 */
	private static BigDecimal getMainReplaceQty(KDCloudCPSEnv ctx, List<Map<String, Object>> details,
			BigDecimal originQty, int llc, RequireRowData topReqData, DynamicObject shortageObj,
			Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, ReplaceStruct struct,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// Recalculates the main replacement material together with its group members, and returns
		// the original amount minus the covered quantity. For example, an original of 10 with 7
		// covered returns 3.
		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		BigDecimal qty = BigDecimal.ZERO;
		// With no group members, no rollBack happens, the staged rows stay, and the result is zero
		// because qty equals originQty.
		if (!mainReplaceM.getRepMaterials().isEmpty()) {
			rollBack(ctx, details, reserveList,allUsedSupplys);
			List<RequireRowData> bomEntrys = new ArrayList<>();
			// The main row's unit quantity is forced to 1 during the run and restored afterward; a
			// missing value is restored as 1, not as null.
			BigDecimal rate = MRPUtil.convert(
					mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()),
					BigDecimal.ONE);
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
					BigDecimal.ONE);
			// The main row is listed first so that its supply is matched before that of its group
			// members.
			bomEntrys.add(mainReplaceM.getRequireRowData());
			bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			qty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj,
					existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
		}else {
			// With no group members, the subtraction returns zero.
			qty = originQty;
		}
		/**
		 * originQty 未进行替代计算的初始数量 qty- 进行替代件计算未满足的数量
		 * 差额为替代件满足的数量
		 */
		return originQty.subtract(qty);
	}
	
	/**
	 * 主替代件和替代件混合替代
	 * 
	 * @param ctx
	 * @param details
	 * @param llc
	 * @param topReqData
	 * @param shortageObj
	 * @param existKeyPartMap
	 * @param reserveList
	 * @param originQty
	 * @param struct
	 * @param allUsedSupplys
	 * @return
	 */
	private static BigDecimal getMixReplaceQty(KDCloudCPSEnv ctx, List<Map<String, Object>> details, int llc,
			RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap,
			List<Map<String, Object>> reserveList, BigDecimal originQty, ReplaceStruct struct,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// Tries replacement materials on a fresh allocation and returns the amount still
		// uncovered. Everything staged so far is rolled back first.
		rollBack(ctx, details, reserveList,allUsedSupplys);
		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		String replaceMethod = struct.getReplaceMethod();// 替代方案
		List<RequireRowData> bomEntrys = new ArrayList<>();
		List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
		String replaceStra = struct.getReplaceStra();
		// For this strategy, each replacement alone is tried against the full original amount; the
		// first one that covers all of it is chosen, and each failing trial is rolled back.
		if ("1003".equals(replaceStra)) {
			ReplaceMaterialStruct rp = null;
			for (ReplaceMaterialStruct rpStruct : replaceMs) {
				bomEntrys.clear();
				bomEntrys.add(rpStruct.getRequireRowData());
				ctx.forceChangeReplace(false);
				BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
						shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
				if (calcTargetQty.compareTo(originQty) >= 0) {
					rp = rpStruct;
					break;
				}
				rollBack(ctx, details, reserveList,allUsedSupplys);
			}
			BigDecimal netDemand = BigDecimal.ZERO;
			// The winning trial is rolled back too, then recalculated with its group members; the
			// result is returned here without the main-material steps below.
			rollBack(ctx, details, reserveList,allUsedSupplys);
			bomEntrys.clear();
			if (rp != null) {
				bomEntrys.add(rp.getRequireRowData());
				bomEntrys.addAll(rp.getRepMaterials().values());
				ctx.forceChangeReplace(false);
				BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
						shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
				netDemand = originQty.subtract(calcTargetQty);
				return netDemand;
			}
		}

		// Without a full single replacement, the main material is tried alone at unit quantity 1.
		// What it leaves uncovered becomes mainQty, the amount the replacements must pick up.
		rollBack(ctx, details, reserveList,allUsedSupplys);
		BigDecimal netDemand = originQty;
		BigDecimal mainQty = originQty;
		List<Map<String, Object>> copyDetails = new ArrayList<>();
		List<Map<String, Object>> copyReserveList = new ArrayList<>();
		// 循环替代关系 优先主替代件的替代件
		BigDecimal rate = MRPUtil.convert(
				mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()),
				BigDecimal.ONE);
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
				BigDecimal.ONE);
		// For example, an original of 10 with the main material alone covering 6 leaves mainQty at
		// 4.
		BigDecimal calcTargetQty;
		bomEntrys.clear();
		bomEntrys.add(mainReplaceM.getRequireRowData());//先计算主替代件
		ctx.forceChangeReplace(false);
		calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj,
				existKeyPartMap, reserveList, allUsedSupplys);
		ctx.forceChangeReplace(true);
		mainQty = mainQty.subtract(calcTargetQty);//主替代件的 替代数量
		// 能换尽换 计算替代组再循环
		bomEntrys.addAll(mainReplaceM.getRepMaterials().values());//再计算附属替代件
		// The main-only trial is rolled back and rerun with its group members on the 6 it covered.
		// If that covers 5, netDemand becomes 10 - 5 = 5, and these rows stay in details.
		rollBack(ctx, details, reserveList,allUsedSupplys);
		ctx.forceChangeReplace(false);
		calcTargetQty = createSubEntryShortage(ctx, details, calcTargetQty, bomEntrys, llc, topReqData,
				shortageObj, existKeyPartMap, reserveList, allUsedSupplys);//这里会更新供给的
		ctx.forceChangeReplace(true);
		netDemand = netDemand.subtract(calcTargetQty);//NetDemand为计算替代所用的需求量
		// The main row's unit quantity is restored before the replacement loop.
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
		// 循环替代
		for (ReplaceMaterialStruct rpStruct : replaceMs) {
			// Each replacement is first tried alone on mainQty into the copy lists; what it covers
			// is taken off mainQty. Continuing the example, covering 3 leaves mainQty at 1.
			bomEntrys.clear();
			bomEntrys.add(rpStruct.getRequireRowData());//先计算替代件
			ctx.forceChangeReplace(false);
			calcTargetQty = createSubEntryShortage(ctx, copyDetails, mainQty, bomEntrys, llc, topReqData, shortageObj,
					existKeyPartMap, copyReserveList, allUsedSupplys);//处理替代物料 calcTargetQty:不足的量
			ctx.forceChangeReplace(true);
			mainQty = mainQty.subtract(calcTargetQty);//主替代件实际替代量
			// The solo trial is rolled back and rerun with group members on the amount it covered.
			// Its covered result is taken off netDemand, and its rows are committed to details.
			rollBack(ctx, copyDetails, copyReserveList,allUsedSupplys);
			bomEntrys.addAll(rpStruct.getRepMaterials().values());//再计算附属替代件
			ctx.forceChangeReplace(false);//forceChangeReplace 替代优先，即使子项有实际供给，依然视为无实际供给。
			calcTargetQty = createSubEntryShortage(ctx, copyDetails, calcTargetQty, bomEntrys, llc, topReqData,
					shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = netDemand.subtract(calcTargetQty);//减去对比后不需求的量
			details.addAll(copyDetails);
			copyDetails.clear();
			reserveList.addAll(copyReserveList);
			copyReserveList.clear();
			// The loop ends early once the replacements have absorbed everything the main material
			// left.
			if (mainQty.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
		}
		// 主替代 优先
		if (mainQty.compareTo(BigDecimal.ZERO) > 0) {
			// If mainQty is still positive, one more run covers it. When replaceMethod matches the
			// literal tested here, it uses the main row at unit quantity 1 with its group;
			// otherwise it uses the first replacement with its group. The covered amount comes off
			// netDemand.
			if ("".equals(replaceMethod)) {
				// 先算主 再算副
				mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
						BigDecimal.ONE);//计算替换件
				bomEntrys.clear();
				bomEntrys.add(mainReplaceM.getRequireRowData());//主替代件(这个以及前面的 去创建第一个M的子项)
				bomEntrys.addAll(mainReplaceM.getRepMaterials().values());//副替代件(这个以及前面的 去创建第一个M的子项)
				ctx.forceChangeReplace(false);
				calcTargetQty = createSubEntryShortage(ctx, copyDetails, mainQty, bomEntrys, llc, topReqData,
						shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
				mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
						rate);
			} else {
				// 仅看替代件
				bomEntrys.clear();
				bomEntrys.add(replaceMs.get(0).getRequireRowData());
				bomEntrys.addAll(replaceMs.get(0).getRepMaterials().values());
				ctx.forceChangeReplace(false);
				calcTargetQty = createSubEntryShortage(ctx, copyDetails, mainQty, bomEntrys, llc, topReqData,
						shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
			}
			netDemand = netDemand.subtract(calcTargetQty);
			details.addAll(copyDetails);
			copyDetails.clear();
			reserveList.addAll(copyReserveList);
			copyReserveList.clear();
		}
		// The returned amount is the original quantity minus everything covered by the main-group
		// and replacement runs committed above.
		return netDemand;
	}
	
	/**
	 * 处理替代关系优先替代组中一件替代；在替换某一个物料之前，要先将之前已经分配的供给予以退回
	 * @param ctx
	 * @param details
	 * @param llc
	 * @param topReqData
	 * @param shortageObj
	 * @param existKeyPartMap
	 * @param reserveList
	 * @param originQty
	 * @param struct
	 * @param allUsedSupplys
	 */
	private static BigDecimal getBatchReplaceQty(KDCloudCPSEnv ctx, List<Map<String, Object>> details,
			int llc, RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap,
			List<Map<String, Object>> reserveList, BigDecimal originQty, ReplaceStruct struct,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// Like the single-replacement path of getMixReplaceQty: it rolls back the staged rows,
		// then looks for the first replacement that alone covers the whole original amount,
		// rolling back each failed trial.
		rollBack(ctx, details, reserveList,allUsedSupplys);
		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		String replaceMethod = struct.getReplaceMethod();// 替代方案
		List<RequireRowData> bomEntrys = new ArrayList<>(16);
		List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
		ReplaceMaterialStruct rp = null;
		for (ReplaceMaterialStruct rpStruct : replaceMs) {
			bomEntrys.clear();
			bomEntrys.add(rpStruct.getRequireRowData());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
					shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			if (calcTargetQty.compareTo(originQty) >= 0) {
				rp = rpStruct;
				break;
			}
			rollBack(ctx, details, reserveList,allUsedSupplys);
		}
		// The winning trial is rolled back as well, so the final run with group members starts
		// from restored supply.
		BigDecimal netDemand = BigDecimal.ZERO;
		rollBack(ctx, details, reserveList,allUsedSupplys);
		bomEntrys.clear();
		// With a winner, the result is the original amount minus what its group covers; for
		// example, 10 minus 10 gives 0.
		if (rp != null) {
			bomEntrys.add(rp.getRequireRowData());
			bomEntrys.addAll(rp.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
					shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = originQty.subtract(calcTargetQty);
		} else if ("".equals(replaceMethod)) {
			bomEntrys.add(mainReplaceM.getRequireRowData());
			bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
					shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = originQty.subtract(calcTargetQty);
		} else {
			bomEntrys.add(replaceMs.get(0).getRequireRowData());
			bomEntrys.addAll(replaceMs.get(0).getRepMaterials().values());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData,
					shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = originQty.subtract(calcTargetQty);
		}
		return netDemand;
	}
	
	/**
	 * Undoes the allocations recorded in details and then empties both lists. Every reservation
	 * row is dropped, not only those tied to the rolled-back details.
	 */
	private static void rollBack(KDCloudCPSEnv ctx, List<Map<String, Object>> details, List<Map<String, Object>> reserveList,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		reserveList.clear();
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		for (Map<String, Object> entry : details) {
			// Rows without a supply index, such as shortage rows, are dropped without restoring
			// anything.
			Integer idx = MRPUtil.convert(entry.get("idx"), -1);
			if (idx != -1) {
				BigDecimal qty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
				BigDecimal supplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), idx),
						BigDecimal.ZERO);
				// Adds the row's supplyqty back to the supply's current QTY. For example, a supply
				// left at 30 after a 20 allocation goes back to 50.
				supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), idx, qty.add(supplyQty));
				// 判断是否是投产件 需要回滚子之后，把当前扣减的量回复到需求中
				Integer findSupOrReqIndex = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), idx),
						Boolean.FALSE) ? MRPUtil.findSupOrReqIndex(ctx, false, idx) : -1;
				// For an in-production supply with its own requirement row, the same quantity goes
				// back into that requirement's QTY, reversing the deduction made when its
				// components were allocated.
				if (findSupOrReqIndex >= 0) {
					BigDecimal requireQty = MRPUtil.convert(
							requireTbl.getValue(DefaultField.RequireField.QTY.getName(), findSupOrReqIndex),
							BigDecimal.ZERO);
					requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), findSupOrReqIndex,
							requireQty.add(qty));
				}
				// The node's max quantity is raised by the returned amount, matching the
				// subtraction made during allocation.
				if(allUsedSupplys.get(idx) != null) {
					CPSSupplyStatNode node = allUsedSupplys.get(idx);
					node.setMaxQty(node.getMaxQty().add(qty));
				}
			}
		}
		details.clear();
	}

	/**
	 * Builds the component list for a requirement row. An in-production row uses the requirement
	 * rows that point at its bill entry; otherwise it uses the BOM found for the row's material at
	 * netDemand. An empty list means the row cannot be expanded.
	 */
	private static List<RequireRowData> findSubEntrys(KDCloudCPSEnv ctx, RequireRowData reqData,
			BigDecimal netDemand, RequireRowData topReqData, SupplymentDataTable supplyTbl,
			Map<Integer, Boolean> existKeyPartMap) {
		List<RequireRowData> bomEntrys = new ArrayList<>(5);//存放子项
		Boolean isOnWork = reqData.getBoolean(DefaultField.RequireField.__ISONWORK__.getName());//是否生成工单
		// A missing in-production flag counts as false.
		if (isOnWork == null) {
			isOnWork = false;
		}
		if (isOnWork) {
			Long billEntryId = reqData.getLong(DefaultField.RequireField.BILLENTRYID.getName());
			fillOnWorkSubEntrys(ctx, billEntryId, ctx.requireDatas(), bomEntrys, topReqData,supplyTbl);//获取投产工单的子项
		}
		// BOM expansion is also tried when an in-production row has no linked component rows.
		if (bomEntrys.isEmpty()) {// 如果不是投产工单，且为自制件，则从BOM表体中查询下级物料
			String exceptionNum = reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
			// 判断是否不满足计算条件
			if (exceptionNum != null && exceptionNum.contains("30")) {
				// 情况1：补量的计划订单
				// 情况2：当调整数量为负数时，非独立需求/需求预留等非补偿量的需求，
				// 说明该需求没有主需求，不展开BOM
				return bomEntrys;
			}
			// 判断供应组织是否为空，若为空，则认为不能展开，返回空列表
			if (reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null) {
				return bomEntrys;
			}
			// The same helper is used for the BOM lookup and for the date calculation, and it is
			// built on the same environment.
			MRPMDependentReqNewStep dateUtil = new MRPMDependentReqNewStep(ctx);
			// 查询物料id与需求物料id相同的BOM结构数据
			int bomIdx = dateUtil.findBOM(reqData, netDemand);
			// findBOM runs before this check, but a purchased part always returns no components,
			// even when a BOM index was found.
			if (MaterialAttribute.PURCHASEDPART.getValue() == MRPUtil.convert(
					reqData.get(DefaultField.RequireField.MATERIALATTR.getName()),
					MaterialAttribute.OTHER.getValue())) {//外购件 无BOM
				return bomEntrys;
			}
			// With no BOM found, the row may be tagged as not found depending on getCPSType, and
			// the empty list is returned.
			if (bomIdx < 0) {
				// BOMIDNULL或依替代方案，达到无BOM的结果
				if(!"".equals(ctx.getCPSType())) {
					CPSUtil.tagBOMNotFound(reqData);
				}
				return bomEntrys;
			}
			BOMStructDataTable bomTbl = ctx.bomDatas();
			// The BOM index is stored on the requirement row before its children are built.
			reqData.update(DefaultField.RequireField.__BOM_IDX__.getName(), bomIdx);
			String bomFID = String.valueOf((Object) bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));

			// 根据BOM表ID，得到表体中所有该BOM结构的行
			List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, new HashMap<>(), bomFID);
			// A BOM with no child rows is tagged separately from a missing BOM.
			if (bomIdxs.isEmpty()) {// 如果表体中没有该BOM结构的行，等同于没有BOM
				CPSUtil.tagBOMEntrysNotFound(reqData);
				return bomEntrys;
			}

			Map<String, ReplaceStruct> repStructs = new HashMap<>(16);
			// 计算子需求日期
			dateUtil.calcDate(reqData, netDemand);
			// 用于记住从父件BOM继承的上下层可平衡期
			HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
			// 用于记住从父件BOM表体继承来的定额
			HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);//定额
			// The same maps for quantity, quota, balance period and replacement structures are
			// passed for every child, so each child's call can read what earlier children put
			// there.
			HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);
			for (int j = 0; j < bomIdxs.size(); j++) {
				CPSRequireStatNode.createChildrenStruct(dateUtil, bomEntrys, ctx, reqData, rQtyMap, parentQuota, parentBalancePeriod,
						repStructs, bomIdxs, bomIdxs.get(j), bomFID, j, false, existKeyPartMap);

			}
		}
		return bomEntrys;

	}
	
	/**
	 * Collects the work order's component requirement rows and rewrites their bill identity. The
	 * original bill entity, id, number, entry id and entry sequence go into the ORIGIN_ fields,
	 * then the bill fields and model number are copied from the top requirement.
	 */
	private static void fillOnWorkSubEntrys(IMRPEnvProvider ctx, Long billEntryId, RequirementDataTable requireTbl,
			List<RequireRowData> bomEntrys, RequireRowData topReqData, SupplymentDataTable supplyTbl) {
		// 找到投产工单的所有直接下级物料
		List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
	    logger.warn(String.format("mmc-cps-mrprunner, CalcShortage,billid:%s,subRows:%s", billEntryId,subRows));
		}
		for (Integer depRowIdx : subRows) {
			RequireRowData subEntry = requireTbl.fetchRow(depRowIdx);
			// The ORIGIN_ fields must be copied before the bill fields are overwritten. If the
			// same row went through this method twice, the second pass would store the top
			// requirement's values in the ORIGIN_ fields.
			subEntry.update(DefaultField.RequireField.ORIGIN_BILLENTITY.getName(),
					subEntry.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
			subEntry.update(DefaultField.RequireField.ORIGIN_BILLID.getName(),
					subEntry.getValue(DefaultField.RequireField.BILLID.getName()));
			subEntry.update(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(),
					subEntry.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
			subEntry.update(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(),
					subEntry.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
			subEntry.update(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(),
					subEntry.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
			subEntry.update(DefaultField.RequireField.BILLID.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLID.getName()));
			subEntry.update(DefaultField.RequireField.BILLENTRYID.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
			subEntry.update(DefaultField.RequireField.BILLNUMBER.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
			subEntry.update(DefaultField.RequireField.BILLENTRYSEQ.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
			subEntry.update(DefaultField.RequireField.BILL_ENTITY.getName(),
					topReqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
			// The model number is read and written under the enum constant's name(), whereas the
			// other fields use getName().
			subEntry.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
					topReqData.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));

			if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mmc-cps-mrprunner, depRowIdx:%s,require:%s", depRowIdx,subEntry));
			}
			// The rows are added in the order the column index lists them, and
			// createSubEntryShortage matches supply to them in that order.
			bomEntrys.add(subEntry);
		}
	}

}
