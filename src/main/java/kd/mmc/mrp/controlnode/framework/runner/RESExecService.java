/*
 * Runs resource plan or resource assessment calculations as a scheduled job. The job parameters
 * must carry a planning organization number and a comma-separated list of calculation scheme
 * numbers. execute resolves both to ids, then handles each matching scheme in turn. For each one,
 * createNewLog builds and saves a new calculation log record, and execSchedulingScheme wraps that
 * log in an RESEnv and hands it to MRPRunner4Res.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.integrate.RESEnv;
import kd.mmc.mrp.res.RESErrorMessageUtil;

public class RESExecService extends AbstractTask {
	/**
	 * Keys read from the job's custom parameter map; a missing key raises a KDException whose
	 * message names that key.
	 */
	private static final String ORG_NUMBER = "org_number";
	private static final String RES_GRAM_NUMBER = "res_gram_number";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The organization parameter is checked before anything is queried; the same message is
		// reused below when the number matches no organization.
		if (!map.containsKey(ORG_NUMBER)) {
			throw new KDException(new ErrorCode(ORG_NUMBER,
					String.format(
							ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](计划组织编码)。", "RESExecService_0",
									"mmc-mrp-mservice-controlnode", new Object[0]),
							ORG_NUMBER)),
					new Object[0]);
		}
		Long orgid = 0L;
		Long userid = Long.valueOf(requestContext.getUserId());
		// 查询组织
		DynamicObject queryorg = QueryServiceHelper.queryOne("bos_org", "id",
				new QFilter[] { new QFilter("number", "in", map.get(ORG_NUMBER).toString()) });
		// The whole value goes into one "in" filter, so a single organization number is expected;
		// queryOne gives null when none matches.
		if (queryorg == null) {
			throw new KDException(new ErrorCode(ORG_NUMBER,
					String.format(
							ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](计划组织编码)。", "RESExecService_0",
									"mmc-mrp-mservice-controlnode", new Object[0]),
							ORG_NUMBER)),
					new Object[0]);
		}
		orgid = queryorg.getLong("id");
		if (!map.containsKey(RES_GRAM_NUMBER)) {
			throw new KDException(new ErrorCode(RES_GRAM_NUMBER,
					String.format(
							ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](运算方案编码)。", "RESExecService_1",
									"mmc-mrp-mservice-controlnode", new Object[0]),
							RES_GRAM_NUMBER)),
					new Object[0]);
		}
		// Example: "S01,S02" splits into two numbers; numbers with no matching scheme are simply
		// not returned and are skipped without error, and spaces around commas stay part of the
		// numbers.
		String resno = map.get(RES_GRAM_NUMBER).toString();
		String[] items = resno.split(",");
		// 查询运算方案
		DynamicObjectCollection schemes = QueryServiceHelper.query("mrp_res_scheme", "id",
				new QFilter[] { new QFilter("number", "in", items) });
		// Each scheme gets its own log and run; an exception from one run propagates out of
		// execute and leaves the later schemes unstarted.
		if (schemes != null)
			for (DynamicObject scheme : schemes) {
				execSchedulingScheme(scheme.getLong("id"), orgid, userid);
			}

	}

	/**
	 * The log is created first because RESEnv is built from it, so the run receives the scheme,
	 * org and user ids through that record.
	 */
	private void execSchedulingScheme(Long schid, Long orgid, Long userid) {
		DynamicObject caculateLog = createNewLog(schid, orgid, userid);
		new MRPRunner4Res().run(new RESEnv(caculateLog));
	}

	/**
	 * Builds a calculation log in status C with calculatestatus D, with plan and start dates set
	 * to now. A chkgroupplantype of "2" selects the assessment form id, giving runtype I; any
	 * other value keeps the resource plan form id and runtype H. The form id also sets plantype
	 * through RESErrorMessageUtil.getExecMode.
	 */
	private DynamicObject createNewLog(Long schid, Long orgid, Long userid) {
		DynamicObject schedulingScheme = BusinessDataServiceHelper.loadSingle(schid, "mrp_res_scheme");
		String formId = "mrp_resourceplan_exec";
		if ("2".equals(schedulingScheme.getString("chkgroupplantype"))) {
			formId = "mrp_resourceassess_exec";
		}
		DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bos_org");

		// The id is generated before numbering so it can serve as the fallback number when the
		// org's code rule returns a blank value.
		Long id = ORM.create().genLongId("mrp_caculate_log");
		String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog,
				org.getPkValue().toString());
		if (StringUtils.isBlank(number)) {
			number = String.valueOf(id);
		}
		caculateLog.set("id", id);
		caculateLog.set("number", number);
		caculateLog.set("createorg", org);
		caculateLog.set("useorg", org);
		caculateLog.set("status", "C");
		caculateLog.set("enable", "1");
		caculateLog.set("plantype", RESErrorMessageUtil.getExecMode(formId));
		caculateLog.set("plangram", schedulingScheme.getLong("id"));
		caculateLog.set("programname", schedulingScheme.getString("name"));
		caculateLog.set("programnumber", schedulingScheme.getString("number"));
		caculateLog.set("plangramentity", "mrp_res_scheme");
		caculateLog.set("plandate", new Date());
		caculateLog.set("creator", userid);
		caculateLog.set("operatmode", "RES");
		caculateLog.set("operatmodekey", formId);
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		caculateLog.set("ctrlstrategy", "7");
		caculateLog.set("isllc", false);
		caculateLog.set("isbomcheck", false);
		caculateLog.set("isallowdateinpast", false);
		if ("mrp_resourceassess_exec".equalsIgnoreCase(formId)) {
			caculateLog.set("runtype", "I");
		} else {
			caculateLog.set("runtype", "H");
		}
		caculateLog.set("iscommon", false);
		caculateLog.set("iscustomize", false);
		caculateLog.set("isselection", false);
		caculateLog.set("isnotsetup", false);

		if (number != null) {
			ORM.create().save(caculateLog);
			BaseDataServiceHelper.clearCache(caculateLog);
		}
		return caculateLog;
	}

}
