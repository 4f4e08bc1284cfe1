/*
 * Final step of an MRP run: it logs whether the run failed, clears the runtime environment, and
 * writes the outcome to the step and run logs. The status passed in becomes both the step result
 * and the run's calculate status, while a non-null throwable adds a shortened message and its
 * stack trace. It then records the end date and the elapsed minutes.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMRunEnd extends AbstractMRPStep {
	private static final Log logger = LogFactory.getLog(MRPMRunEnd.class);
	private Throwable e;
	private MRPExecuteStatus status;

	public MRPMRunEnd(IMRPEnvProvider ctx, Throwable e, MRPExecuteStatus status) {
		super(ctx);
		this.e = e;
		this.status = status;
	}

	@Override
	protected void innerExecute() {
		logger.warn("mrprunner-run-finished, ctxid: " + ctx.getMRPContextId() + ", failed: " + (e != null));
		ctx.clearRuntimeEnv();

		// 更新结束日志
		lr.updateStepLog("entryresult", status.getAlias());
		if (e != null) {
			String errorMsg = e.getMessage();
			// 异常信息过长时截断
			if (errorMsg != null && errorMsg.length() >= 125) {
				errorMsg = errorMsg.substring(0, 125);
			}
			lr.updateStepLog("entrydetailmsg", errorMsg);
			lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
			logger.warn("mrprunner-run-finished-exception", e);
		}

		lr.updateRunLog("calculatestatus", status.getValue());
		Date startDate = lr.getLogStartDate();
		Date endDate = new Date();
		lr.updateRunLog("enddate", endDate);
		// Each time is cut to whole seconds before subtracting, e.g. 10:00:00.900 to 10:01:40.100
		// gives 100 seconds.
		long second = endDate.getTime() / 1000 - startDate.getTime() / 1000;
		// Minutes are rounded up to two decimals: 100 seconds is 1.666..., stored as 1.67.
		BigDecimal time = new BigDecimal(second).divide(new BigDecimal(60), 2, RoundingMode.CEILING);
		lr.updateRunLog("summin", time);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getCalcEnd();
	}

}
