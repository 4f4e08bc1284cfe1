/*
 * Creates default material plan records for BOM materials that have none yet, reading from a
 * planning snapshot version when one is available. It first loads the master ids that already have
 * a plan, then scans manufacturing and super BOM headers and entries to group the remaining
 * material ids by creating organisation. If configured, it drops materials the inventory-level
 * service returns for each organisation. It then inserts a header row and an extension row per
 * material into the plan tables in batches of 5000, each batch in its own transaction. Finally it
 * clears base-data caches and refreshes use ranges for the touched organisations, and reports the
 * number of rows sent to the database as the step's data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * 同步物料计划
 * 
 */
public class MRPMaterialIPlanSync extends AbstractMRPStep {

	private static final Log logger = LogFactory.getLog(MRPMaterialIPlanSync.class);

	/**
	 * Master ids that already have a plan, loaded first by syncMaterialPlan and used only to
	 * filter rows in loopBomDataDs.
	 */
	private HashSet<Long> materialIdsWithPlan = new HashSet<Long>(0);// 物料计划中的物料
	/**
	 * Every material id collected from the BOMs, rebuilt by removeInvLevel after filtering; it
	 * drives the attribute lookup and the total shown in progress messages.
	 */
	private final HashSet<Long> allMaterialIds = new HashSet<Long>(0);// 所有要同步的物料
	/**
	 * Materials already queued for insert in this run, so a material under several organisations
	 * gets a plan only under the first organisation visited.
	 */
	private final HashSet<Long> useMaterialIds = new HashSet<Long>(0);// 所有已经同步的物料

	private static final String algoKey = "MRPMaterialIPlanSync";
	/**
	 * Step log recorder that receives progress text after each executed batch.
	 */
	private IMRPExecuteLogRecorder log = ctx.createLogRecorder();

	private static final ORM orm = ORM.create();

	/**
	 * Rows per JDBC batch; reaching it triggers an immediate flush in createPlanBySQL.
	 */
	private static final int batchSize = 5000;
	private static final int logSize = 5000;
	/**
	 * Rows handed to executeBatch, counted before execution; it becomes dataAmount.
	 */
	int materialPlanUpdateSize = 0;
	/**
	 * Materials skipped because bd_materialmftinfo gave no material attribute.
	 */
	int notFoundSize = 0;
	/**
	 * Row count summed from the header batch results, used only in the detail log.
	 */
	int materialPlanSize = 0;

	public MRPMaterialIPlanSync(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getSyncMaterialPlanInfo();
	}

    @Override
    protected void innerExecute() {
        syncMaterialPlan();
    }

	/**
	 * 同步物料计划<br>
	 * 
	 */
	public void syncMaterialPlan() {
	    // The run log number maps to the snapshot version, and every read below uses that version.
	    String runLogNum = ctx.getRunLogNumber();
        Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);

		// 先查询已经创建的物料计划信息
		materialIdsWithPlan = getMaterialIds("mpdm_materialplan", "id,masterid as materialId",new QFilter[0],versionId);
		// 查询创建组织下，所有的物料
		Map<Long, Set<Long>> orgToMaterials = getAllBOMMaterials(new QFilter[0], versionId);
		// The existing-plan set is no longer needed once the BOM scan has excluded those
		// materials.
		materialIdsWithPlan.clear();
		// 剔除无发生库存级别
		removeInvLevel(orgToMaterials);

		// 批量插入物料计划
		insertPlan(orgToMaterials, versionId);
		// 返回处理数量
		dataAmount = materialPlanUpdateSize;
	}

	/**
	 * 移除无库存级别物料
	 * 
	 * @param orgToMaterials
	 */
	private void removeInvLevel(Map<Long, Set<Long>> orgToMaterials) {

		// 是否需要过滤无发生库存级别
		Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		// Unboxes the config value, so it must be a Boolean; when false, allMaterialIds keeps the
		// unfiltered BOM materials.
		if (cfgValue) {
			for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
				// The service receives the organisation id and its material set, and whatever set
				// it returns is subtracted from that organisation's scope.
				Set<Long> mIds = dispatchService(entry.getKey(), entry.getValue());
				// 从范围中移除不用同步的物料
				entry.getValue().removeAll(mIds);
			}
			// Rebuilt from the filtered map so the attribute lookup and progress totals only cover
			// materials still to be synced.
			allMaterialIds.clear();
			orgToMaterials.values().forEach(allMaterialIds::addAll);
		}
	}

	/**
	 * 不发生库存级别物料查询服务
	 * @param org
	 * @param mtSet
	 * @return
	 */
	private Set<Long> dispatchService(Long org, Set<Long> mtSet) {
		// The result is cast to Set<Long>, so the remote service must return a set of material
		// ids.
		return (Set<Long>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMPDMCheckInvLevelService",
				"isexist", new Object[] { org, mtSet });
	}

	/**
	 * 查询创建组织下，所有的物料
	 * 
	 * @param filters
	 * @param versionId 
	 * @return
	 */
	public Map<Long, Set<Long>> getAllBOMMaterials(QFilter[] filters, Long versionId) {
	    
	    // Manufacturing BOMs are read first and super BOMs second, both merging into the same
	    // organisation map.
	    String etStr = "pdm_mftbom";
		String selectFields = "createorg, materialid, entry.entrymaterialid entrymaterialid";
		// 创建组织 -> 物料及下级物料
		Map<Long, Set<Long>> orgToMaterials = new HashMap<Long, Set<Long>>(16);
		addBOMMaterials(filters, versionId, etStr, selectFields, orgToMaterials);
		etStr = "pdm_superbom";
		// Aliases the super BOM columns to the names loopBomDataDs reads.
		selectFields = "createorg, material as materialid, entry.entrymaterial entrymaterialid";
		addBOMMaterials(filters, versionId, etStr, selectFields, orgToMaterials);
		return orgToMaterials;
	}

    private void addBOMMaterials(QFilter[] filters, Long versionId, String etStr, String selectFields,
            Map<Long, Set<Long>> orgToMaterials) {

        // Tries the snapshot version first; a null result means no snapshot data, and the live
        // entity is queried instead.
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr, selectFields, filters, null);
        try {
            if (ds == null) {
                ds = orm.queryDataSet(MRPMaterialIPlanSync.class.getSimpleName(), etStr, selectFields, filters);
            }
            loopBomDataDs(ds, orgToMaterials);
        } finally {
            if(ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Each row holds one BOM header material and one entry material; both go into the creating
     * organisation's set unless zero or already planned.
     */
    private void loopBomDataDs(DataSet ds, Map<Long, Set<Long>> orgToMaterials) {
        while (ds.hasNext()) {
            Row row = ds.next();
            Long org = row.getLong("createorg");
            Long materialid = row.getLong("materialid");
            Long entrymaterialid = row.getLong("entrymaterialid");

            // A fresh set per row, which can become the organisation's set directly when that
            // organisation is seen for the first time.
            Set<Long> materials = new HashSet<>(2);
            materials.add(materialid);
            materials.add(entrymaterialid);
            // A zero id stands for an empty material field and is dropped.
            materials.remove(0L);

            if (materialIdsWithPlan.contains(materialid)) {
                materials.remove(materialid);
            }
            if (materialIdsWithPlan.contains(entrymaterialid)) {
                materials.remove(entrymaterialid);
            }
            if (!materials.isEmpty()) {
                // Merges into the existing set for the organisation, so a material repeated across
                // BOM rows is stored once per organisation.
                Set<Long> allMids = orgToMaterials.get(org);
                if(allMids == null){
                    allMids = materials;
                }else {
                    allMids.addAll(materials);
                }
                orgToMaterials.put(org, allMids);
            }
            // Also collects ids across all organisations for the bulk attribute query.
            allMaterialIds.addAll(materials);
        }
    }

	/**
	 * 
	 * 批量插入物料计划
	 *
	 * @param orgToMaterials
	 * @param versionId
	 */
	public void insertPlan(Map<Long, Set<Long>> orgToMaterials, Long versionId) {
		// With no materials to sync, nothing is queried, inserted or refreshed.
		if (!orgToMaterials.isEmpty()) {
            StringBuilder insertSql;
            StringBuilder insertSql_e;
            // Looks up the snapshot copies of the header and extension tables for this version.
            String tablename = SnapshotDataIntegrateUtils.queryLatestSnapTableName(versionId, "scm",
                    "t_mpdm_materialplan");
            String tablename_e = SnapshotDataIntegrateUtils.queryLatestSnapTableName(versionId, "scm",
                    "t_mpdm_materialplan_e");

            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("MRPMaterialIPlanSync-select, materialPlan: table: %s,table_e: %s",
                        tablename, tablename_e));
            }

            // One query fetches the material attribute for every collected master id; a material
            // absent from the result is counted as not found later.
            Map<Long, String> minfos = getMaterialInfos(allMaterialIds,versionId);
            // The group with number MTS10 is looked up without a version; if none exists the id is
            // 0.
            Long manufacturegroupId =getManuFactureGroup("MTS10",null);
			
			
			// 初始化插入物料
            insertSql = new StringBuilder();
			insertSql_e = new StringBuilder();
			// If either snapshot table name is missing, both statements target the base tables so
			// the two inserts stay on matching tables.
			if (StringUtils.isBlank(tablename) ||StringUtils.isBlank(tablename_e)) {
                tablename = "t_mpdm_materialplan";
                tablename_e = "t_mpdm_materialplan_e";
			}
            insertSql.append("insert ");
            insertSql.append(tablename);
            // Sixteen columns and placeholders; the parameter arrays built in createPlanBySQL must
            // follow this exact order.
            insertSql.append(
                    "(fid,fmasterid,fmaterialid,fcreateorgid,fmaterialattr,foperatorid,fctrlstrategy,fstatus,fenable,fplantag,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fismrp,fadjustbatchstrtegy)");
            insertSql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			insertSql_e.append("insert ");
			insertSql_e.append(tablename_e);
			// Twenty-eight columns sharing fid with the header row; paramE follows this order.
			insertSql_e.append("(fid,fplanmode,fmanufacturegroupid,freversalpriority,fwriteoffdirection,fforwardperiod,fbackwardperiod,freservedtype,fyield,fwastagerate,fwastagerateformula,fleadtimetype,ffixedleadtime,fchangeleadtime,finspectionleadtime,fpreprocessingtime,fpostprocessingtime,fchangebatch,flotpolicy,fbatchqty,fbatchincrement,fminlotsize,fmaxlotsize,fseparatorsymbol,fintervalperiod,fpartitionbase,fdynamiccycle,ffixedperiod)");
			insertSql_e.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// Organisations are processed one at a time, and each flushes its own final partial
			// batch.
			for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
				// 创建物料计划信息
				createPlanObj(entry.getKey(), entry.getValue(), minfos, insertSql, insertSql_e,
						manufacturegroupId);
				// Clears the plan filter cache for this organisation after its rows are written,
				// so later reads see the new plans.
				BaseDataService baseDataService = new BaseDataService();
				// 清除基础数据过滤缓存
				baseDataService.clearBaseDataFilterCache("mpdm_materialplan", entry.getKey());
			}
			// 刷新使用范围
			BaseDataServiceHelper.refreshBaseDataUseRange("mpdm_materialplan", new ArrayList<Long>(orgToMaterials.keySet()));
		}
	}

	/**
	 * 创建物料计划
	 * 
	 * @param org
	 * @param mIds
	 */
	private void createPlanObj(Long org, Set<Long> mIds, Map<Long, String> minfos, StringBuilder insertSql,
			StringBuilder insertSql_e, Long manufacturegroup) {

		// Parameter lists are shared across createPlanBySQL calls and flushed when they reach
		// batchSize.
		final List<Object[]> allParams = new ArrayList<>(batchSize);
		final List<Object[]> allParams_e = new ArrayList<>(batchSize);
		// Allocates one id per material in the set; skipped materials just leave ids unused, so
		// the index never runs past the array.
		long[] ids = orm.genLongIds("mpdm_materialplan", mIds.size());
		int i = 0;
		for (Long mid : mIds) {
			// A material already inserted under another organisation is skipped without consuming
			// an id.
			if (useMaterialIds.contains(mid)) {
				continue;
			}
			// The id is consumed even if the material later turns out to have no attribute.
			long fid = ids[i++];
			if(createPlanBySQL(allParams, allParams_e, insertSql, insertSql_e, org, mid,
							minfos.get(mid),manufacturegroup,fid)) {
			useMaterialIds.add(mid);
}
}
		// Flushes the remainder; for example 12000 materials are sent as 5000 and 5000 from
		// createPlanBySQL, then 2000 here.
		if (!allParams.isEmpty()) {
            executeSqlMaterialPlan(insertSql, insertSql_e, allParams, allParams_e);
			String info = String.format(
					ResManager.loadKDString("同步物料计划信息：需同步总量 %1$s条,已完成同步数量：%2$s 条,找不到物料生产信息：%3$s;",
							"MRPMaterialIPlanSync_1", "mmc-mrp-mservice-controlnode"),
					allMaterialIds.size(), materialPlanUpdateSize, notFoundSize);
			log.updateStepLog("entrydetailmsg", info);
			log.saveStepLog(false);
		}
	}

    private boolean createPlanBySQL(List<Object[]> allParams, List<Object[]> allParams_e, StringBuilder insertSql,
            StringBuilder insertSql_e, Long org, Long mid, String attr, Long manufacturegroup, long fid) {

        String logStartStr = "MRPMaterialIPlanSync-insert, materialPlan: fid:, material: , masterid:";
        StringBuilder logSb = new StringBuilder();
        StringBuilder logmaterial = new StringBuilder();
		// Without a material attribute no rows are built, and the caller does not mark the
		// material as used.
		if (StringUtils.isBlank(attr)) {
			notFoundSize++;
			return false;
		}

		// Header values in column order: fid, fmasterid and fmaterialid both set to the master id,
		// then organisation and attribute.
		Object[] param = new Object[16];
		param[0] = fid;
		param[1] = mid;
		param[2] = mid;

        logmaterial.append('[');
        logmaterial.append(fid);
        logmaterial.append(',');
        logmaterial.append(mid);
        logmaterial.append(',');
        logmaterial.append(param[1]);
        logmaterial.append(']');

		// Only one bracketed entry is appended per call, so this flush triggers only once the
		// buffer passes logSize characters.
		if (logmaterial.length() > logSize) {
            logSb.append(logStartStr);
            logSb.append(logmaterial);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.info(logSb.toString());
            }
            logSb.delete(0, logSb.length());
            logmaterial.delete(0, logmaterial.length());
		}

		// Operator, creator and modifier are the current user; create and modify times are the
		// current moment.
		param[3] = org;
		param[4] = attr;
		param[5] = RequestContext.get().getCurrUserId();
		// Fixed values for fctrlstrategy, fstatus, fenable and fplantag; fismrp is true and
		// fadjustbatchstrtegy false.
		param[6] = "5";
		param[7] = "C";// 新增时默认为C有效
		param[8] = "1";
		param[9] = "A";
		param[10] = RequestContext.get().getCurrUserId();
		param[11] = new Date();
		param[12] = RequestContext.get().getCurrUserId();
		param[13] = new Date();
		param[14] = true;
		param[15] = false;

		// Extension values in column order: plan mode D, the MTS10 group, yield 1, wastage formula
		// B, reserved type C, and zero for every period, lead time and lot quantity.
		Object[] paramE = new Object[28];
		paramE[0] = fid;
		paramE[1] = "D";
		paramE[2] = manufacturegroup;
		paramE[3] = "A";
		paramE[4] = "A";
		paramE[5] = new BigDecimal(0);
		paramE[6] = new BigDecimal(0);
		paramE[7] = "C";
		paramE[8] = new BigDecimal(1);
		paramE[9] = new BigDecimal(0);
		paramE[10] = "B";
		paramE[11] = "A";
		paramE[12] = new BigDecimal(0);
		paramE[13] = new BigDecimal(0);
		paramE[14] = new BigDecimal(0);
		paramE[15] = new BigDecimal(0);
		paramE[16] = new BigDecimal(0);
		paramE[17] = new BigDecimal(0);
		paramE[18] = "A";
		paramE[19] = new BigDecimal(0);
		paramE[20] = new BigDecimal(0);
		paramE[21] = new BigDecimal(0);
		paramE[22] = new BigDecimal(0);
		paramE[23] = "A";
		paramE[24] = new BigDecimal(0);
		paramE[25] = new BigDecimal(0);
		paramE[26] = new BigDecimal(0);
		paramE[27] = new BigDecimal(0);

		allParams.add(param);
		allParams_e.add(paramE);

		// Flushes inside the loop once 5000 rows are queued, bounding memory and each
		// transaction's size.
		if (allParams.size() >= batchSize) {
            executeSqlMaterialPlan(insertSql, insertSql_e, allParams, allParams_e);
			allParams.clear();
			allParams_e.clear();
			
			String info = String.format(
					ResManager.loadKDString("同步物料计划信息：需同步总量 %1$s条,已完成同步数量：%2$s 条,找不到物料生产信息：%3$s;",
							"MRPMaterialIPlanSync_1", "mmc-mrp-mservice-controlnode"),
					allMaterialIds.size(), materialPlanUpdateSize, notFoundSize);
			log.updateStepLog("entrydetailmsg", info);
			log.saveStepLog(false);
		}

		// Logs this material's ids when detail logging is on.
		if (logmaterial.length() > 0) {
            logSb.append(logStartStr);
            logSb.append(logmaterial);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.info(logSb.toString());
            }
        }
        return true;
	}

    private void executeSqlMaterialPlan(StringBuilder insertSql, StringBuilder insertSql_e, List<Object[]> allParams,
            List<Object[]> allParams_e) {
        // 开启独立的新事务，失败时回滚
        try (TXHandle txHandle = TX.requiresNew()){
            // Both inserts run in the same new transaction, so a failure rolls back the header and
            // extension rows of this batch together.
            try {
                if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                    logger.warn(String.format("MRPMaterialIPlanSync-insert, materialPlan: start exe count %s ", materialPlanUpdateSize));
                }
                // Counted before execution, so the reported total includes rows of a batch that
                // goes on to fail.
                materialPlanUpdateSize += allParams.size();
                // The header batch runs first, then the extension batch with the same fids.
                int[] res = DB.executeBatch(new DBRoute("scm"), insertSql.toString(), allParams);
                DB.executeBatch(new DBRoute("scm"), insertSql_e.toString(), allParams_e);
                // A result of -2 means the driver ran the statement without a row count, so it
                // counts as one row; positive counts are added as given.
                for (int i : res) {
                    if (i == -2) {
                        materialPlanSize ++ ;
                    } else if (i > 0) {
                        materialPlanSize = materialPlanSize + i;
                    }
                }
                allParams.clear();
                allParams_e.clear();
                if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                    logger.warn(String.format("MRPMaterialIPlanSync-insert, materialPlan: end exe count %s,materialPlanSize:%s,res:%s ", materialPlanUpdateSize, materialPlanSize, res));
                }
            } catch (Throwable throwable) {
                logger.error("MRPMaterialIPlanSync-insert, materialPlan: exe faild ", throwable);
                // Marks the new transaction for rollback and rethrows as a business exception
                // carrying the stack trace, stopping the step.
                txHandle.markRollback();
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("物料计划信息新增失败:%s", "MRPMaterialIPlanSync_2",
                                        "mmc-mrp-mservice-controlnode"),
                                MRPUtil.getStackTrace(throwable)));
            }
        }
	}

	/**
	 * Resolves a manufacturing strategy group by number; returns 0 when no row matches.
	 */
	public Long getManuFactureGroup(String number,Long versionId) {
		QFilter filter = new QFilter("number", "=", number);
		QFilter[] filters = { filter };
		String etStr = "mpdm_manustrategy_group";
		String selectFields = "id";
		Long id;
		DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr, selectFields, filters, null);
		try {
			if(ds ==null) {
				ds = orm.queryDataSet(MRPMaterialIPlanSync.class.getSimpleName(), etStr, selectFields, filters,null,1);
			}
			id = loopManuFactureGroup(ds);
		}finally {
			if(ds !=null) {
				ds.close();
			}
		}
		return id;
		
	}
	
	
	/**
	 * Reads only the first row's first column, the id.
	 */
	private Long loopManuFactureGroup(DataSet ds) {
		if(ds.hasNext()) {
			Row row = ds.next();
			return row.getLong(0);
		}
		return 0L;
	}

	/**
	 * Builds a map from master id to material attribute; if several rows share a master id, the
	 * last one read wins.
	 */
	public Map<Long, String> getMaterialInfos(Set<Long> mids,Long versionId) {
		QFilter filter = new QFilter("masterid", "in", mids);
		QFilter[] filters = { filter };
		String etStr = "bd_materialmftinfo";
		String selectFields = "id,masterid,materialattr";
		Map<Long, String> map = new HashMap<>();
		DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr, selectFields, filters, null);
		try {
			if(ds ==null) {
				ds = orm.queryDataSet(MRPMaterialIPlanSync.class.getSimpleName(), etStr,selectFields, filters);
			}
			loopMinfoDs(ds,map);
		}finally {
			if(ds !=null) {
				ds.close();
			}
		}
		return map;
	}

	/**
	 * Keys by masterid, matching how plan materials are identified elsewhere in this step.
	 */
	private void loopMinfoDs(DataSet ds, Map<Long, String> map) {
		while(ds.hasNext()) {
			Row row = ds.next();
			Long masterid = row.getLong("masterid");
			map.put(masterid, row.getString("materialattr"));
		}
	}

	/**
	 * 查询物料信息
	 * 
	 * @param entryName
	 * @param fields
	 * @param filters
	 * @return
	 */
	public HashSet<Long> getMaterialIds(String entryName, String fields, QFilter[] filters, Long versionId) {
		// Collects distinct ids from the given entity, using the snapshot copy when one exists.
		HashSet<Long> ids = new HashSet<>();
		DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, entryName, fields, filters, null);
		try {
			if(ds ==null) {
				ds = orm.queryDataSet(MRPMaterialIPlanSync.class.getSimpleName(), entryName,fields, filters);
			}
			loopMaterialPlanInfo(ds,ids);
		}finally {
			if(ds !=null) {
				ds.close();
			}
		}
		return ids;
	}

	private void loopMaterialPlanInfo(DataSet ds, HashSet<Long> ids) {
		for(Row row : ds) {
			// The fields argument must alias the id column as materialId, as syncMaterialPlan does
			// with masterid.
			long materialId = row.getLong("materialId");
			ids.add(materialId);
		}
	}

}
