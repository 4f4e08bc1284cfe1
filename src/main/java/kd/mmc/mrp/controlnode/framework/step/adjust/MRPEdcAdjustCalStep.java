/*
 * Turns the MRP run's cached supply details into saved adjustment-suggestion records, then fills
 * in supplier and purchaser for suggestions that come from purchase orders. innerExecute collects
 * the run's material ids and loads each material's base unit. It then passes each material's
 * detail rows to genEdcAdjustData, which filters them by suggestion kind, plan tag and the plan's
 * allowed codes per bill type. Built records collect in a shared set that batchSaveDatas flushes
 * every 5000 entries and once more at the end, while purchase order ids are mapped to the new
 * record ids. Only after that last save does a batched SQL update copy supplier and operator from
 * the orders onto the saved rows, and the step log gets the timings.
 */
package kd.mmc.mrp.controlnode.framework.step.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The seq and saveTimes instance fields keep counting across every material handled by
 * innerExecute.
 */
public class MRPEdcAdjustCalStep extends AbstractMRPStep {

	public MRPEdcAdjustCalStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		IMRPExecuteLogRecorder log = ctx.createLogRecorder();
		// resultMap holds the allowed suggestion codes for each bill type number, plus the extra
		// "plantags" entry that genEdcAdjustData reads.
		Map<String, Set<String>> resultMap = this.getResultType(ctx);
		Set<String> materialIds = getMaterialIds();
		long baseStartTime = System.currentTimeMillis();
		// Base units are loaded in one query for all materials, so genEdcAdjustData can look them
		// up per record without querying.
		Map<Long, Long> unitMap = this.genMaterialBaseUnit(materialIds);
		Long baseTime = System.currentTimeMillis() - baseStartTime;

		// purchase2EdcIds maps a purchase order id to the ids of the suggestion records built from
		// it; edcSet is the pending save buffer shared with genEdcAdjustData and batchSaveDatas.
		Map<Long, Set<Long>> purchase2EdcIds = new HashMap<>(16);
		Set<DynamicObject> edcSet = new HashSet<>(16);
		int evtCount = 0;
		int materialCount = materialIds.size();
		long eventStartTime = System.currentTimeMillis();
		for (String materialId : materialIds) {
			Iterator<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails2(this.ctx,
					String.valueOf(materialId));
			genEdcAdjustData(materialDetails, unitMap, purchase2EdcIds, resultMap, edcSet);
			evtCount++;
			log.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString(
					"查询相关物料计量单位信息耗时:%1$s(ms)，已执行完计算事件：%2$s，剩余计算事件：%3$s。", "MRPEdcAdjustCalStep_0",
					"mmc-mrp-mservice-controlnode", new Object[0]), baseTime, evtCount, materialCount - evtCount));
		}
		// Saves the remainder below 5000. This must happen before the purchase order update below,
		// because that update targets the saved rows by fid.
		if (!edcSet.isEmpty()) {
			this.batchSaveDatas(edcSet);
		}
		// Save time, accumulated inside batchSaveDatas, is subtracted so eventTime counts only
		// record building.
		Long eventTime = System.currentTimeMillis() - eventStartTime - saveTimes;
		long purStartTime = System.currentTimeMillis();
		if (!purchase2EdcIds.isEmpty()) {
			// fill supplier and purchaser from the purchase orders, one batch of order ids at a time
			int batch = (Integer) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
			int count = 0;
			Iterator<Long> iter = purchase2EdcIds.keySet().iterator();
			Set<Long> porderIds = new HashSet<>(1);
			List<Object[]> params = new ArrayList<>(purchase2EdcIds.size());
			DBRoute dbRoute = new DBRoute("scm");
			String updateSql = "update t_mrp_adjustsuggest set fsupplier = ?, fpurchaser = ? where fid = ?";
			// Each round takes up to batch order ids from the shared iterator, queries those
			// orders and queues one update per linked suggestion. With a positive batch of 1000
			// and 2500 order ids, the rounds take 1000, 1000 and 500. In the last round count is
			// below batch, so the queue is flushed and the loop ends. When the id count is an
			// exact multiple of batch, a final round takes no ids, queries an empty id set and
			// then stops the same way.
			while (true) {
				count = 0;
				porderIds.clear();
				while (iter.hasNext()) {
					Long id = iter.next();
					count++;
					porderIds.add(id);
					if (count == batch) {
						break;
					}
				}

				QFilter idFilter = new QFilter("id", "in", porderIds);
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(PM_PURORDERBILL, PM_PURORDERBILL,
						"id, supplier, operator", new QFilter[] { idFilter }, null)) {
					for (Row row : dataSet) {
						long supplier = 0L;
						if (row.get("supplier") != null) {
							supplier = row.getLong("supplier");
						}
						long purchaser = 0L;
						if (row.get("operator") != null) {
							purchaser = row.getLong("operator");
						}
						// An order with neither supplier nor operator produces no update, so its
						// suggestion rows keep the values they were saved with.
						if (supplier <= 0 && purchaser <= 0) {
							continue;
						}
						Set<Long> edcIds = purchase2EdcIds.get(row.getLong("id"));
						if (edcIds != null) {
							for (Long id : edcIds) {
								Object[] param = new Object[3];
								param[0] = supplier;
								param[1] = purchaser;
								param[2] = id;
								params.add(param);
								// Queued updates go out in chunks of 5000 parameter rows;
								// executeBatch empties the list so it keeps filling.
								if (params.size() == batchSize) {
									this.executeBatch(params, dbRoute, updateSql);
								}
							}
						}
					}
				}
				if (count < batch) {
					this.executeBatch(params, dbRoute, updateSql);
					break;
				}
			}
		}
		Long purTime = System.currentTimeMillis() - purStartTime;
		log.updateStepLog("entrydetailmsg",
				String.format(ResManager.loadKDString(
						"查询相关物料计量单位信息耗时:%1$s(ms)，查询相关采购订单信息耗时:%2$s(ms)，已执行完计算事件：%3$s，计算事件耗时:%4$s(ms)，保存数据耗时:%5$s(ms)。",
						"MRPEdcAdjustCalStep_2", "mmc-mrp-mservice-controlnode", new Object[0]),
						baseTime, purTime, evtCount, eventTime, saveTimes));
	}

	/**
	 * Sends the queued rows as one JDBC batch on the given route and empties the list; an empty
	 * list skips the database call.
	 */
	private void executeBatch(List<Object[]> params, DBRoute dbRoute, String updateSql) {
		if (!params.isEmpty()) {
			DB.executeBatch(dbRoute, updateSql, params);
			params.clear();
		}
	}

	/**
	 * Takes the union of every low-level-code set and the required materials, with the set
	 * removing duplicates. The text "null" is dropped because genMaterialBaseUnit parses each id
	 * with Long.valueOf, which would throw on it.
	 */
	private Set<String> getMaterialIds() {
		Set<String> materialIds = new HashSet<>(16);
		for (Set<String> ids : this.ctx.bomDatas().getLLC()) {
			materialIds.addAll(ids);
		}
		materialIds.addAll(this.ctx.bomDatas().getRequireMaterials());
		materialIds.remove("null");
		return materialIds;
	}

	/**
	 * Walks the same cached details as innerExecute and collects purchase order ids. It returns
	 * each order's supplier and operator in a value object, using 0 where a column is null; orders
	 * the query does not return are absent from the map.
	 */
	private Map<Long, MRPEdcPurchaseOrderVo> getPurOrders(Set<String> materialIds) {
		Map<Long, MRPEdcPurchaseOrderVo> purchaseOrderVoMap = new HashMap<>(materialIds.size());
		Set<Long> porderIds = new HashSet<>();
		for (String materialId : materialIds) {
			Iterator<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails2(this.ctx,
					String.valueOf(materialId));
			while (materialDetails.hasNext()) {
				Map<String, Object> materialDetail = materialDetails.next();
				if (PM_PURORDERBILL.equals(materialDetail.get(SUPPLYBILLF7))
						&& materialDetail.get(SUPPLYBILLID) != null) {
					porderIds.add((Long) materialDetail.get(SUPPLYBILLID));
				}
			}
		}
		QFilter idFilter = new QFilter("id", "in", porderIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(PM_PURORDERBILL, PM_PURORDERBILL,
				"id, supplier, operator", new QFilter[] { idFilter }, null)) {
			for (Row row : dataSet) {
				MRPEdcPurchaseOrderVo purchaseOrderVo = new MRPEdcPurchaseOrderVo();
				long supplier = 0L;
				if (row.get("supplier") != null) {
					supplier = row.getLong("supplier");
				}
				purchaseOrderVo.setSupplier(supplier);
				long purchaser = 0L;
				if (row.get("operator") != null) {
					purchaser = row.getLong("operator");
				}
				purchaseOrderVo.setPurchaser(purchaser);
				purchaseOrderVoMap.put(row.getLong("id"), purchaseOrderVo);
			}
		}
		return purchaseOrderVoMap;
	}

	/**
	 * Saves the buffered records, adds their count to dataAmount and the elapsed time to
	 * saveTimes, then clears the buffer so callers keep adding to the same set. Time is counted
	 * even when the set is empty.
	 */
	private void batchSaveDatas(Set<DynamicObject> edcSet) {
		long saveStartTime = System.currentTimeMillis();
		if (!edcSet.isEmpty()) {
			DynamicObject[] edcs = edcSet.toArray(new DynamicObject[] {});
			dataAmount += edcs.length;
			SaveServiceHelper.save(edcs);
		}
		saveTimes += System.currentTimeMillis() - saveStartTime;
		edcSet.clear();
	}

	/**
	 * Maps material id to base unit id with one query. Every id must parse as a long, or
	 * Long.valueOf throws NumberFormatException. Materials the query does not return are missing
	 * from the map, and their records later get base unit 0.
	 */
	public Map<Long, Long> genMaterialBaseUnit(Set<String> materialIds) {
		Set<Long> mIds = new HashSet<>(materialIds.size());
		Map<Long, Long> map = new HashMap<>(materialIds.size());
		for (String materialId : materialIds) {
			mIds.add(Long.valueOf(materialId));
		}
		QFilter idFilter = new QFilter("id", "in", mIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(MRPEdcAdjustCalStep.class.getName(), "bd_material",
				"id, baseunit", new QFilter[] { idFilter }, null)) {
			for (Row row : dataSet) {
				map.put(row.getLong("id"), row.getLong("baseunit"));
			}
		}
		return map;
	}

	/**
	 * Converts the suggestion text to its stored code: advance gives "2", cancel gives "0", delay
	 * gives "1" and anything else gives "". The match is against the text loaded for the current
	 * language, so the cached adjustsuggest must use that same text.
	 */
	private String toAdjustSuggest(String adjustSuggest) {
		String adjust = "";
		if (ResManager.loadKDString("建议提前", "MRPEdcAdjustCalStep_3", "mmc-mrp-mservice-controlnode", new Object[0])
				.equals(adjustSuggest)) {
			adjust = "2";
		} else if (ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5", "mmc-mrp-mservice-controlnode",
				new Object[0]).equals(adjustSuggest)) {
			adjust = "0";
		} else if (ResManager.loadKDString("建议延后", "MRPEdcAdjustCalStep_4", "mmc-mrp-mservice-controlnode",
				new Object[0]).equals(adjustSuggest)) {
			adjust = "1";
		}
		return adjust;
	}

	private Long genLongId() {
		return ID.genLongId();
	}

	/**
	 * Builds one suggestion record for each of the material's detail rows that passes the kind,
	 * tag and result-code checks. It copies supply fields onto the record, using 0, "" or null
	 * where a value is absent, and adds the record to edcSet.
	 */
	private void genEdcAdjustData(Iterator<Map<String, Object>> materialDetails, Map<Long, Long> unitMap,
								  Map<Long, Set<Long>> purchase2EdcIds, Map<String, Set<String>> resultMap, Set<DynamicObject> edcSet) {
		Map<String, BillSplitStrategy> map = ctx.strategys();
		Date currentTime = new Date();
		// Creator and create time are read once, so every record from one call shares them.
		long creatorId = RequestContext.get().getCurrUserId();
		Set<String> planTags = resultMap.get("plantags");
		if (materialDetails != null) {
			while (materialDetails.hasNext()) {
				Map<String, Object> materialDetail = materialDetails.next();
				String adjustSuggest = "";
				if (materialDetail.get("adjustsuggest") != null) {
					adjustSuggest = MRPUtil.convert(materialDetail.get("adjustsuggest"), "");
				}
				// Only advance, delay and cancel suggestions count, and rows whose copsupply is
				// "1" are skipped.
				if ((ResManager.loadKDString("建议提前", "MRPEdcAdjustCalStep_3", "mmc-mrp-mservice-controlnode",
						new Object[0]).equals(adjustSuggest)
						|| ResManager.loadKDString("建议延后", "MRPEdcAdjustCalStep_4", "mmc-mrp-mservice-controlnode",
						new Object[0]).equals(adjustSuggest)
						|| ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5", "mmc-mrp-mservice-controlnode",
						new Object[0]).equals(adjustSuggest))
						&& (materialDetail.get("copsupply") == null || !"1".equals(String.valueOf(materialDetail.get("copsupply"))))) {
					// A row without a tag counts as tag "0".
					String supplantag = "0";
					if (materialDetail.get("cache_supplantag") != null) {
						supplantag = MRPUtil.convert(materialDetail.get("cache_supplantag"), "0");
					}
					// When the plan has tags, the row's tag must be one of them; when it has none,
					// only untagged rows (tag "0") pass. For example, with plan tags {"101"} a row
					// tagged "0" is skipped.
					if (!planTags.isEmpty() && !planTags.contains(supplantag)
							|| planTags.isEmpty() && !"0".equals(supplantag)) {
						continue;
					}
					String realAdjust = this.toAdjustSuggest(adjustSuggest);
					String billType = "";
					if (materialDetail.get(SUPPLYBILLF7) != null) {
						billType = MRPUtil.convert(materialDetail.get(SUPPLYBILLF7), "");
					}
					// The plan must list this code for this bill type. A bill type missing from
					// resultMap, or a "" code from toAdjustSuggest, yields no record.
					if (resultMap.get(billType) != null && resultMap.get(billType).contains(realAdjust)) {
						DynamicObject edc = this.genNewDynamicObject();
						// The id is read back now because it is both the record key and the value
						// stored in purchase2EdcIds for the later SQL update.
						Long id = edc.getLong("id");
						edc.set("adjustsuggest", realAdjust);
						DynamicObject runLog = ctx.getRunLog();
						Long runLogId = runLog.getLong("id");
						edc.set("plannum", runLogId);

						// The entry sequence is the run number, a dash and a running counter: run
						// "R01" gives "R01-1", "R01-2" and so on across all materials. When the
						// run has no number, the field is "" and seq does not advance.
						StringBuilder lineSeq = new StringBuilder();
						if (runLog.getString("number") != null) {
							lineSeq.append(runLog.getString("number")).append('-').append(seq++);
						}
						edc.set("entryseq", lineSeq.toString());

						long supplyOrg = 0L;
						if (materialDetail.get("supplyorg") != null) {
							supplyOrg = Long.parseLong(materialDetail.get("supplyorg").toString());
						}
						edc.set("supplyorg", supplyOrg);

						long materialId = 0L;
						if (materialDetail.get("material") != null) {
							materialId = Long.parseLong(materialDetail.get("material").toString());
						}
						edc.set("materiel", materialId);
						String materialAttr = "";
						if (materialDetail.get(MATERIALATTR) != null) {
							materialAttr = MRPUtil.convert(materialDetail.get(MATERIALATTR), "");
						}
						edc.set(MATERIALATTR, materialAttr);
						Long auxprop = 0L;
						if (materialDetail.get("supplyauxpty") != null) {
							auxprop = MRPUtil.convert(materialDetail.get("supplyauxpty"), 0L);
						}
						edc.set("auxprop", auxprop);

						if (PM_PURORDERBILL.equals(billType) && materialDetail.get(SUPPLYBILLID) != null) {
							Long supplybillid = MRPUtil.convert(materialDetail.get(SUPPLYBILLID), 0L);
							// Links this record to its purchase order so innerExecute can later
							// copy supplier and purchaser onto it.
							Set<Long> edcIds = purchase2EdcIds.computeIfAbsent(supplybillid, k -> new HashSet<>(16));
							edcIds.add(id);
						}
						edc.set("billtype", billType);
						String billNo = "";
						if (materialDetail.get("supplybillno") != null) {
							billNo = MRPUtil.convert(materialDetail.get("supplybillno"), "");
						}
						edc.set("billno", billNo);

						int entrySeq = 0;
						if (materialDetail.get("supplybillentryseq") != null) {
							entrySeq = (Integer) MRPUtil.convert(materialDetail.get("supplybillentryseq"), 0);
						}
						edc.set("lineno", entrySeq);
						String billId = "";
						if (materialDetail.get(SUPPLYBILLID) != null) {
							billId = materialDetail.get(SUPPLYBILLID).toString();
						}
						edc.set("billid", billId);
						String lineId = "";
						if (materialDetail.get("supplybillentryid") != null) {
							lineId = materialDetail.get("supplybillentryid").toString();
						}
						edc.set("lineid", lineId);

						BigDecimal qty = BigDecimal.ZERO;
						if (materialDetail.get("adjustqty") != null) {
							qty = MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
						}
						// A cancel suggestion with zero adjust quantity falls back to the full
						// supply quantity; other kinds keep the adjust quantity even when it is
						// zero.
						if (ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5", "mmc-mrp-mservice-controlnode",
								new Object[0]).equals(adjustSuggest) && qty.compareTo(BigDecimal.ZERO) == 0) {
							if (materialDetail.get("supplyqty") != null) {
								qty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
							}
						}
						edc.set("qty", qty);

						Long baseUnit = 0L;
						if (unitMap.get(materialId) != null) {
							baseUnit = unitMap.get(materialId);
						}
						edc.set("baseunit", baseUnit);

						long schduler = 0L;
						if (materialDetail.get("supplyoperator") != null) {
							schduler = (Long) MRPUtil.convert(materialDetail.get("supplyoperator"), 0L);
						}
						edc.set("schduler", schduler);

						Date supplydate = null;
						if (materialDetail.get("supplydate") != null) {
							supplydate = new Date((Long) MRPUtil.convert(materialDetail.get("supplydate"), 0L));
						}
						edc.set("origindate", supplydate);

						Date suggestDate = null;
						// Cancel suggestions never get a suggested date, so their suggestdate and
						// adjustdate stay null.
						if (!ResManager
								.loadKDString("建议取消", "MRPEdcAdjustCalStep_5", "mmc-mrp-mservice-controlnode", new Object[0])
								.equals(adjustSuggest) && materialDetail.get("adjustdate") != null) {
							suggestDate = new Date((Long) MRPUtil.convert(materialDetail.get("adjustdate"), 0L));
						}

						// When the app parameter's "fieldname" is set, it replaces the default
						// label naming which date is adjusted. The label is written only on
						// purchase order records.
						AppParam appParam = new AppParam("0MBBBZ1L5IAW", Long.valueOf(this.ctx.getPlanOrgId()));
						Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
						String adjustResource = ResManager.loadKDString("物料明细.交货日期", "MRPEdcAdjustCalStep_6",
								"mmc-mrp-mservice-controlnode", new Object[0]);
						if (mrpParam.get("fieldname") != null) {
							adjustResource = MRPUtil.convert(mrpParam.get("fieldname"), "");
						}
						if (PM_PURORDERBILL.equals(billType)) {
							edc.set("adjustdatetype", adjustResource);
						}
						// adjuststrategy is set only when the run has a split strategy for this
						// bill type.
						if (map.get(billType) != null) {
							BillSplitStrategy strategy = map.get(billType);
							edc.set("adjuststrategy", strategy.getValue());
						}
						edc.set("suggestdate", suggestDate);
						edc.set("adjustdate", suggestDate);
						edc.set("releasestatus", Boolean.FALSE);
						edc.set("creator", creatorId);
						edc.set("createtime", currentTime);
						Long trackNumberId = 0L;
						if (materialDetail.get("suptracknumber") != null) {
							trackNumberId = MRPUtil.convert(materialDetail.get("suptracknumber"), 0L);
						}
						edc.set("tracknumber", trackNumberId);
						Long configuredcode = 0L;
						if (materialDetail.get("configuredcode") != null) {
							configuredcode = MRPUtil.convert(materialDetail.get("configuredcode"), 0L);
						}
						edc.set("configuredcode", configuredcode);
						Long projectId = 0L;
						if (materialDetail.get("supplyproject") != null) {
							projectId = MRPUtil.convert(materialDetail.get("supplyproject"), 0L);
						}
						edc.set("project", projectId);

						edcSet.add(edc);

						// Saves every 5000 records so the buffer stays bounded; innerExecute saves
						// whatever is left.
						if (edcSet.size() == batchSize) {
							this.batchSaveDatas(edcSet);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates an empty suggestion record whose id and masterid share one newly generated long id.
	 */
	public DynamicObject genNewDynamicObject() {
		DynamicObject edc = BusinessDataServiceHelper.newDynamicObject("mrp_adjustsuggest");
		long id = this.genLongId();
		edc.set("id", id);
		edc.set("masterid", id);

		return edc;
	}

	public String getStepDesc(Locale locale) {
		return Tips.getEdcAdjustsuggest();
	}

	/**
	 * Reads the plan's result entries into a map from entity type number to a set of suggestion
	 * codes. Codes are split on commas with blank parts dropped, so "0,2" gives {"0","2"}. Entries
	 * without an entity type are skipped, and a repeated entity number keeps the last entry. Plan
	 * tag ids are stored under the extra key "plantags".
	 */
	public Map<String, Set<String>> getResultType(IMRPEnvProvider ctx) {
		PlanModel plan = ctx.getService(PlanModel.class);
		DynamicObject planProgram = plan.getPlan();
		DynamicObjectCollection planColl = planProgram.getDynamicObjectCollection("rearentryentity");
		Map<String, Set<String>> map = new HashMap<>(planColl.size());
		for (DynamicObject entry : planColl) {
			String entity = "";
			if (entry.getDynamicObject("entryentitytype") != null) {
				entity = entry.getDynamicObject("entryentitytype").getString("number");
			}
			String resultType = "";
			if (entry.getString("resulttype") != null) {
				resultType = entry.getString("resulttype");
			}
			if (StringUtils.isEmpty(entity)) {
				continue;
			}
			Set<String> set = new HashSet<>(4);
			String[] adjusts = resultType.split(",");
			for (String adjust : adjusts) {
				if (StringUtils.isBlank(adjust)) {
					continue;
				}
				set.add(adjust);
			}
			map.put(entity, set);
		}
		DynamicObjectCollection operatorColl = planProgram.getDynamicObjectCollection("plantags");
		Set<String> planTags = new HashSet<>(operatorColl.size());
		for (DynamicObject operator : operatorColl) {
			DynamicObject plantag = operator.getDynamicObject("fbasedataid");
			// Tag ids are kept as strings so they compare directly with the cache_supplantag text
			// in genEdcAdjustData.
			planTags.add(plantag.getString("id"));
		}
		map.put("plantags", planTags);
		return map;
	}

	public String getAssociateForm() {
		return "mrp_adjust_view";
	}

	private static final String SUPPLYBILLF7 = "supplybillf7";
	private static final String SUPPLYBILLID = "supplybillid";
	private static final String MATERIALATTR = "materialattr";
	private static final String PM_PURORDERBILL = "pm_purorderbill";
	/**
	 * Running counter behind entryseq, starting at 1.
	 */
	private int seq = 1;
	/**
	 * Total milliseconds spent in batchSaveDatas; it is logged and subtracted from the event time.
	 */
	private long saveTimes = 0L;
	/**
	 * Flush size for both saved records and queued SQL update rows.
	 */
	private static final int batchSize = 5000;
}
