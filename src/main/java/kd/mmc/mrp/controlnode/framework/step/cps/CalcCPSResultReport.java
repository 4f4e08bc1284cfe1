/*
 * Writes the CPS result report for the current MRP run. A header record is created and saved
 * first, so that its primary key can serve as the parent id of every report line. The lines come
 * from this run's CPS detail and shortage entries: the top-level rows of both sources are unioned,
 * rolled up per requirement line and material, given a status letter, and joined with a base unit
 * and the requirement line's header data. They are then inserted with batched SQL statements. The
 * field aliases set in the query builders are the names that the grouping and insert code read, so
 * they must agree.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.utils.CPSUtil;

/**
 * 计算CPS结果表<br>
 * 
 */
public class CalcCPSResultReport extends AbstractMRPStep {

	/**
	 * Keeps the MRP environment in the inherited ctx, which supplies the run log number, plan date
	 * and batch size used below.
	 */
	public CalcCPSResultReport(final IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(final Locale locale) {
		return null;
	}

	@Override
	protected void innerExecute() {
		saveCPSReportResultDatas();
	}
	
	/**
	 * Order matters here: the header must be saved before the lines are written, because each line
	 * stores the header's primary key as its fid, and that key is read after the save.
	 */
	private void saveCPSReportResultDatas() {
		/**
		 * 1. 保存分页信息
		 */
		DynamicObject resultBill = BusinessDataServiceHelper.newDynamicObject("mrp_cps_resultdatas");
		resultBill.set("runlognumber", ctx.getRunLogNumber());
		// The creator is the user of the current request, not a user kept in the MRP context.
		resultBill.set("creater", RequestContext.get().getCurrUserId());
		// The create date is the run's plan date, not the current time.
		resultBill.set("createdate", ctx.getPlanDate());
		SaveServiceHelper.save(new DynamicObject[] { resultBill });
		
		/**
		 * 2. 保存汇总分页数据
		 */
		DataSet dataSet = createResultGroupDatas();
		// The lines are linked to the header only through resultBill's primary key, passed in
		// here.
		saveCPSReportGroupResultDatas(dataSet, resultBill);
	}
	
	private DataSet createResultDetailDatas() {
		return null;
	}

	private String getResultDetailSQL() {
		// 从CPS汇总表中查询
		final StringBuilder sql = new StringBuilder();
		// 字段顺序要与实体中的顺序一致
		sql.append("entryentity.billno s_billno,entryentity.billentryseq s_billrow,");
		sql.append("entryentity.billid s_billid,entryentity.billentryid s_billentryid,entryentity.demandbillf7 s_billtypef7,");

		sql.append("entryentity.supmaterial s_material,entryentity.configuredcode s_configuredcode,");
		sql.append("entryentity.tracknumber s_tracknumber,entryentity.demandauxpty s_auxpty,");
		sql.append("entryentity.demandqty s_requireqty,entryentity.demanddate s_requiredate,");
		sql.append("entryentity.supplyqty s_supplyqty,entryentity.supplydate s_supplydate,");
		sql.append("entryentity.ishandle ishandle,entryentity.supmaterialattr s_materialattr,");
		sql.append("entryentity.demandqty - entryentity.supplyqty s_shortageqty,entryentity.supplyqty s_planqty,");
		sql.append("entryentity.editreason editreason,entryentity.llc llc,");
		sql.append("entryentity.origindemanddate s_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
		sql.append("entryentity.iskeypart s_iskeypart,entryentity.existkeypart s_existkeypart,");
		sql.append("entryentity.replaceplan s_replaceplan,entryentity.isreplace s_isreplace,");
		sql.append("entryentity.replacepriority s_replacepriority,entryentity.ismainreplace s_ismainreplace");
		
		return sql.toString();
	}
	
	private String getResultShortageSQL() {
		// 从CPS缺料表中查询
		final StringBuilder sql = new StringBuilder();
		// 字段顺序要与实体中的顺序一致
		sql.append("entryentity.billno s_billno,entryentity.billentryseq s_billrow,");
		sql.append("entryentity.billid s_billid,entryentity.billentryid s_billentryid,entryentity.demandbillf7 s_billtypef7,");

		sql.append("entryentity.material s_material,entryentity.configuredcode s_configuredcode,");
		sql.append("entryentity.tracknumber s_tracknumber,entryentity.demandauxpty s_auxpty,");
		sql.append("entryentity.srcdemandqty s_requireqty,entryentity.demanddate s_requiredate,");
		sql.append("entryentity.srcdemandqty - entryentity.adjustqty s_supplyqty,entryentity.supplydate s_supplydate,");
		sql.append("entryentity.ishandle ishandle,entryentity.materialattr s_materialattr,");
		sql.append("0-entryentity.adjustqty s_shortageqty,entryentity.supplyqty s_planqty,");
		sql.append("entryentity.editreason editreason,entryentity.llc llc,");
		sql.append("entryentity.origindemanddate s_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
		sql.append("entryentity.iskeypart s_iskeypart,entryentity.existkeypart s_existkeypart,");
		sql.append("entryentity.replaceplan s_replaceplan,entryentity.isreplace s_isreplace,");
		sql.append("entryentity.replacepriority s_replacepriority,entryentity.ismainreplace s_ismainreplace");
		
		return sql.toString();
	}
	
	/**
	 * Streams the grouped rows into the line table with DB.executeBatch, rather than the ORM save
	 * used for the header. Each row becomes a 21-slot parameter array whose indexes follow the
	 * column list. Slot 1 (fentryid) stays empty until a flush, when a block of ids is drawn from
	 * the entry entity type for exactly the rows that are pending.
	 */
	private void saveCPSReportGroupResultDatas(DataSet groupReportDatas, DynamicObject resultBill) {
		
		final StringBuilder sql = new StringBuilder();
		sql.append("insert into t_mrp_cps_resultdatas1 ");
		sql.append("(");
		sql.append("fid,fentryid,fseq,frequireorg,fbilltype,");
		sql.append("fbilltypef7,fbillno,fbillrow,fbillid,fbillentryid,");
		sql.append("fmaterial,fconfiguredcode,ftracknumber,fauxpty,funit,");
		sql.append("fcpsqty,fcancpsqty,frequiredate,forigindemanddate,fcpsdate,");
		sql.append("fstatus");
		sql.append(") values (");
		sql.append("?,?,?,?,?,");
		sql.append("?,?,?,?,?,");
		sql.append("?,?,?,?,?,");
		sql.append("?,?,?,?,?,");
		sql.append("?");
		sql.append(")");
		
		// Holds the pending parameter arrays; it is cleared after each flush, so it never holds
		// more than one batch.
		List<Object[]> valueList = new ArrayList<>(16);
		// seq keeps counting across flushes, so with a batch of 1000 the third flush starts at
		// 2000.
		int seq = 0;
		int batch = CPSUtil.getDetailSaveBatch(ctx);
		IDataEntityType dt = ORM.create().newDynamicObject("mrp_cps_resultdatas.entryentity").getDataEntityType();
		// Example: with a batch of 1000 and 2500 rows, two flushes of 1000 happen inside the loop,
		// and the last 500 are written after it.
		for (Row row : groupReportDatas) {
			// Slot order must match the column order of the insert statement; a shift would write
			// values into the wrong columns.
			Object[] arr = new Object[21];
			arr[0] = resultBill.getPkValue();
			arr[2] = seq++;
			arr[3] = row.getLong("requireorg");
			arr[4] = row.getString("billtype");
			
			arr[5] = row.getString("billtypef7");
			arr[6] = row.getString("billno");
			arr[7] = row.getString("billrow");
			arr[8] = row.getString("billid");
			arr[9] = row.getString("billentryid");
			
			arr[10] = row.getLong("material");
			arr[11] = row.getLong("configuredcode");
			arr[12] = row.getLong("tracknumber");
			arr[13] = row.getLong("auxpty");
			arr[14] = row.getLong("unit");
			
			arr[15] = row.getBigDecimal("cpsqty");
			arr[16] = row.getBigDecimal("cancpsqty");
			arr[17] = row.getDate("requiredate");
			arr[18] = row.getDate("origindemanddate");
			arr[19] = row.getDate("cpsdate");
			
			arr[20] = row.getString("status");
			valueList.add(arr);

			// A flush happens as soon as the list reaches the batch size; a batch of 0 or less
			// flushes after every row.
			if (valueList.size() >= batch) {
				// Ids are drawn per flush, so the count requested always equals the number of rows
				// about to be written.
				long[] genLongIds = ORM.create().genLongIds(dt, valueList.size());

				for (int i = 0; i < valueList.size(); i++) {
					valueList.get(i)[1] = genLongIds[i];
				}

				DB.executeBatch(DBRoute.of("scm"), sql.toString(), valueList);

				valueList.clear();
			}
		}
		
		// Writes the remainder left after the last full batch; this is skipped when the row count
		// is zero or an exact multiple of the batch.
		if (!valueList.isEmpty()) {
			long[] genLongIds = ORM.create().genLongIds(dt, valueList.size());
			for (int i = 0; i < valueList.size(); i++) {
				valueList.get(i)[1] = genLongIds[i];
			}

			DB.executeBatch(DBRoute.of("scm"), sql.toString(), valueList);

			valueList.clear();
		}
	}
	
	/**
	 * Builds the report rows. Detail and shortage entries of this run are filtered by exception
	 * number and level, and top-level detail rows take the latest supply date of their children.
	 * The two sets are then unioned and summed per requirement line and material, and the base
	 * unit and requirement header data are joined on.
	 */
	private DataSet createResultGroupDatas() {
		/**
		 * 1. 从CPS汇总表获取数据
		 */
		String detailSQL = getResultGroupDetailSql();
		// Only entries whose caculatelog equals the current run log number are read.
		DataSet detail = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"mrp_cps_detail",
				detailSQL,
				new QFilter[] {
						new QFilter("caculatelog", "=", ctx.getRunLogNumber())},
				null);
		
		// 排除异常编号含101、87的数据
		detail = detail.where("exceptionnumber not like '%101%'");
		detail = detail.where("exceptionnumber not like '%87%'");
		
		// 取子件（llc非0）按需求行的最大供应日期
		DataSet childCpsDates = detail.copy().where("llc != '0'").select("billid,billentryid,cpsdate cpsdate1");
		childCpsDates = childCpsDates.groupBy(new String[] {
				"billid", "billentryid" }).max("cpsdate1").finish();
		
		// 保留llc为0的数据，并用子件的最大供应日期覆盖
		detail = detail.where("llc = '0'");
		// The left join keeps top-level rows that have no children; for them cpsdate1 is empty.
		detail = detail.leftJoin(childCpsDates).on("billid", "billid").on("billentryid", "billentryid")
				.select(detail.getRowMeta().getFieldNames(), new String[] { "cpsdate1" }).finish();
		// When a child date exists, it replaces the top-level supply date even if it is earlier;
		// otherwise the row keeps its own date. Example: own date on the 5th and child maximum on
		// the 10th give the 10th.
		detail = detail.updateField("cpsdate", "case when cpsdate1 != null then cpsdate1 else cpsdate end");
		// The helper column is dropped so that detail has the same columns as shortage for the
		// union.
		detail = detail.removeFields(new String[] { "cpsdate1" });
		
		/**
		 * 2. 从CPS缺料表获取数据
		 */
		String shortageSQL = getResultGroupShortageSql();
		// Shortage rows get no child roll-up; only their own top-level rows are kept.
		DataSet shortage = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"mrp_cps_shortage",
				shortageSQL,
				new QFilter[] {
						new QFilter("caculatelog", "=", ctx.getRunLogNumber())},
				null);
		
		// 排除异常编号含101、87的数据
		shortage = shortage.where("exceptionnumber not like '%101%'");
		shortage = shortage.where("exceptionnumber not like '%87%'");
		// 保留llc为0的数据
		shortage = shortage.where("llc = '0'");
		
		/**
		 * 3. 合并数据
		 */
		DataSet union = detail.union(shortage);
		// Inverts the flag, so handled rows become 0 and unhandled rows 1. A later max of 1 then
		// means at least one unhandled row is in the group.
		union = union.updateField("ishandle", "case when ishandle then 0 else 1 end");
		// 按需求行取最大原始需求日期
		DataSet headDataSet = union.copy().groupBy(new String[] {"requireorg", "billtype", "billtypef7", "billid", "billentryid", "billno", "billrow" })
				.max("origindemanddate")
				.finish();
		// The key columns are copied under new names and the originals are dropped, so the later
		// join does not see two billid and billentryid columns.
		headDataSet = headDataSet.addFields(new String[] { "billid", "billentryid" },
				new String[] { "billid1", "billentryid1" });
		headDataSet = headDataSet.removeFields(new String[] { "billid", "billentryid" });
		
		// 按需求行-物料汇总
		union = union.groupBy(new String[] { "billid", "billentryid", "material" })
				.max("configuredcode").max("tracknumber").max("auxpty")
				.sum("cpsqty").max("requiredate").sum("cancpsqty").max("cpsdate").max("ishandle").finish();
		// 状态：可供量为0为C，可供量不足为D，存在未处理行为B，其余为A
		union = union.addField("case when cancpsqty = 0 then 'C' else (case when cancpsqty < cpsqty then 'D' else (case when ishandle = 1 then 'B' else 'A' end) end) end", "status");
		
		/**
		 * 4. 获取基本单位
		 */
		Set<Long> materialSet = new HashSet<>(16);
		// The status expression above tests in order. With cpsqty 10, a cancpsqty of 0 gives C and
		// 6 gives D. A cancpsqty of 10 gives B if ishandle is 1, otherwise A. A cancpsqty above
		// cpsqty is never D. Here copy() keeps union usable for the join below.
		union.copy().forEach((Row row) -> {
			materialSet.add(row.getLong("material"));
		});
		
		// Reads each material's base unit, aliased as unit, which is the name the insert code
		// reads.
		DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_material",
				"id,baseunit unit",
				new QFilter[] { new QFilter("id", "in", materialSet) },
				null);
		
		// The left join keeps rows whose material is not found; their unit is empty.
		DataSet dataSet = union.leftJoin(materialDataSet).on("material", "id")
				.select(union.getRowMeta().getFieldNames(), materialDataSet.getRowMeta().getFieldNames())
				.finish();
		
		/**
		 * 5. 关联需求行的信息和原始需求日期
		 */
		union = dataSet.leftJoin(headDataSet).on("billid", "billid1").on("billentryid", "billentryid1")
				.select(dataSet.getRowMeta().getFieldNames(), headDataSet.getRowMeta().getFieldNames())
				.finish();
		
		// The returned rows carry requireorg, billtype, billtypef7, billno, billrow and the
		// maximum origindemanddate from the head set, plus the summed quantities and status from
		// the grouping.
		return union;
	}
	
	/**
	 * Select list for detail entries. Its aliases and column order must match the shortage list,
	 * because the two sets are unioned and later code reads these names. Detail rows use the
	 * supply material as material and supplyqty as the available quantity.
	 */
	private String getResultGroupDetailSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("entryentity.requireorg requireorg,entryentity.demandbilltype billtype,");
		sql.append("entryentity.billid billid,entryentity.billentryid billentryid,");
		sql.append("entryentity.demandbillf7 billtypef7,entryentity.llc llc,");
		sql.append("entryentity.billno billno,entryentity.billentryseq billrow,");
		
		sql.append("entryentity.supmaterial material,entryentity.configuredcode configuredcode,");
		sql.append("entryentity.tracknumber tracknumber,entryentity.demandauxpty auxpty,");
		sql.append("entryentity.demandqty cpsqty,entryentity.demanddate requiredate,");
		sql.append("entryentity.supplyqty cancpsqty,entryentity.ishandle ishandle,");
		sql.append("entryentity.origindemanddate origindemanddate,entryentity.supplydate cpsdate,");
		sql.append("entryentity.exceptionnumber exceptionnumber");

		return sql.toString();
	}
	
	/**
	 * Shortage counterpart of the detail list. Here the available quantity is srcdemandqty minus
	 * adjustqty: for example, 10 demanded with adjustqty 4 gives 6.
	 */
	private String getResultGroupShortageSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("entryentity.requireorg requireorg,entryentity.demandbilltype billtype,");
		sql.append("entryentity.billid billid,entryentity.billentryid billentryid,");
		sql.append("entryentity.demandbillf7 billtypef7,entryentity.llc llc,");
		sql.append("entryentity.billno billno,entryentity.billentryseq billrow,");
		
		sql.append("entryentity.material material,entryentity.configuredcode configuredcode,");
		sql.append("entryentity.tracknumber tracknumber,entryentity.demandauxpty auxpty,");
		sql.append("entryentity.srcdemandqty cpsqty,entryentity.demanddate requiredate,");
		sql.append("entryentity.srcdemandqty - entryentity.adjustqty cancpsqty,entryentity.ishandle ishandle,");
		sql.append("entryentity.origindemanddate origindemanddate,entryentity.supplydate cpsdate,");
		sql.append("entryentity.exceptionnumber exceptionnumber");
		
		return sql.toString();
	}
}
