/*
 * Drives one MRP calculation context through an ordered list of steps, run in sequence. run starts
 * the state manager's master check, optionally sets up the controller MQ and clears old queues,
 * and registers the runner with MRPCalcManager. It then executes each step while logging a running
 * percentage. Any throwable ends the loop and becomes an MRPMRunEnd step marked as a manual or
 * error stop. The finally block releases the mutex, removes the MQ, caches and runner
 * registration, saves the step log and tears down the context before onTerminated stops the master
 * worker.
 */
package kd.mmc.mrp.controlnode.framework.runner.worker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.controlnode.framework.step.MRPMParallelExecuteStep;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.rabbit.RabbitMQEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPCalcStateManager.CallBack;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPRunner implements Runnable {

	private AbstractMRPRunner runner;

	private IMRPEnvProvider ctx;

	/**
	 * Steps still to run; each completed step is removed, so after a failure the list holds the
	 * failed step and those after it.
	 */
	private List<IMRPStep> steps;

	private static final Log logger = LogFactory.getLog(MRPRunner.class);

	private MRPCalcStateManager stateManager;

	public MRPRunner(IMRPEnvProvider ctx, List<IMRPStep> steps, AbstractMRPRunner runner) {
		this.ctx = ctx;
		this.steps = steps;
		this.runner = runner;
		// The callback reads stateManager only when a termination event fires, not here, so the
		// field can be assigned after the callback is built.
		CallBack callback = createCallback();
		this.stateManager = new MRPCalcStateManager(ctx.getMRPContextId(), callback);
	}

	public MRPCalcStateManager getStateManager() {
		return this.stateManager;
	}

	private CallBack createCallback() {
		CallBack callback = new CallBack() {
			// Loss or termination of the master is ignored; only worker and manual termination are
			// passed on to the MQ manager.
			@Override
			public void masterLost() {
			}

			@Override
			public void masterTerminated() {
			}

			@Override
			public void workerTerminated() {
				MRPRunner.this.doWorkerTerminated();
			}

			@Override
			public void manuTerminated() {
				MRPRunner.this.doManuTerminated();
			}

		};
		return callback;
	}

	protected void doManuTerminated() {
		this.ctx.getMQManager().markManuTerminated();
	}

	/**
	 * Marks the MQ run failed with the exception the state manager recorded for the terminated
	 * worker.
	 */
	protected void doWorkerTerminated() {
		this.ctx.getMQManager().markFailed(null, this.stateManager.getTerminatedException());
	}

	@Override
	public void run() {
		int percent = 0;
		int i = 0;
		IMRPExecuteLogRecorder lr = ctx.createLogRecorder();
		try {
			// start up master worker
			stateManager.startMasterCheckThread();
			if (MRPUtil.isByMQ()) {
				// 初始化MQ
				runner.initMRPControllerMQ();
				// Queue cleanup failures are only logged, so the calculation still proceeds.
				try {
					logger.warn(String.format("ctxid: %s, mrprunner-main-inst-mq-provider-info",
							ctx.getMRPContextId()));
					// 主机器是一个特殊worker，它也会尝试清理超过指定天数的MQ任务
					int dayNumSpan = (Integer) ctx.getCfgValue(EnvCfgItem.MQ_CLEAR_DAY_SPAN);
					new RabbitMQEnvProvider().clearUnRelatedQueues(dayNumSpan, true);
					logger.warn(String.format("ctxid: %s, mrprunner-main-inst-clear-dead-mq-successed",
							ctx.getMRPContextId()));
				} catch (Throwable e) {
					logger.error(
							String.format("ctxid: %s, mrprunner-main-inst-clear-dead-mq-failed", ctx.getMRPContextId()),
							e);
				}
			}
			MRPCalcManager.registRunner(this.ctx.getMRPContextId(), runner);

			// 计算百分比
			int percentPerStep = new BigDecimal("100").divide(new BigDecimal(steps.size()), 0, RoundingMode.UP).intValue();
			// The share per step is 100 divided by the step count, rounded up: 3 steps give 34 and
			// 7 give 15. A single step would give 100, which is lowered to 90.
			if (percentPerStep >= 100) {
				percentPerStep = 90;
			}

			// 记录日志
			lr.initMRPRunLog();

			int stepSize = steps.size();
			Iterator<IMRPStep> iter = steps.iterator();
			while (iter.hasNext()) {
				i++;
				percent += percentPerStep;
				IMRPStep step = iter.next();
				// Rounding up can overshoot; for example, the third of three steps reaches 102 and
				// is capped at 100. A value of 100 is kept only for the last counted step, and
				// earlier steps show 99.
				if (percent > 100) {
					percent = 100;
				}
				if (percent == 100 && (i != stepSize) && iter.hasNext()) {
					percent = 99;
				}

				step.createStepLog(i, percent);
				// 判断是否运行失败，需要终止运算
				ctx.testEnvStatus();
				step.execute();
				// 应对并行作业
				if (step instanceof MRPMParallelExecuteStep) {
					// The parallel step's inner steps are added to the numbering. With 5 steps and
					// the parallel one at i=2 with an inner step count of 4, innerCount is 3,
					// stepSize becomes 6 and i becomes 3, so the next step logs as 4 of 6.
					int innerCount = ((MRPMParallelExecuteStep) step).getInnerStepCount() - 1;
					stepSize = stepSize - i + innerCount;
					i = innerCount;
				}
				// 记录在上下文中的异常在主线程中抛出
				MRPBizException exception = (MRPBizException) ThreadCache.get("exception");
				// The exception is removed before throwing so it is not raised again later on this
				// thread.
				if (null != exception) {
					ThreadCache.remove("exception");
					throw exception;
				}

				iter.remove();
			}
		} catch (Throwable e) {
			logger.error("MRPRunner:", e);
			MRPExecuteStatus status;
			if (e instanceof MRPManuStopException) {
				status = MRPExecuteStatus.MANU_STOP;
			} else {
				status = MRPExecuteStatus.ERROR_STOP;
			}
			// 找一下组合作业的编号

			Iterator<IMRPStep> iter = steps.iterator();
			// Only unfinished steps remain here. If the parallel step has not completed, i becomes
			// its inner count minus one, and the end step is logged right after the inner steps.
			while (iter.hasNext()) {
				IMRPStep step = iter.next();
				if (step instanceof MRPMParallelExecuteStep) {
					i = ((MRPMParallelExecuteStep) step).getInnerStepCount() - 1;
					break;
				}
			}
			MRPMRunEnd step = new MRPMRunEnd(ctx, e, status);

			// 重置百分比
			if (percent > 100) {
				percent = 100;
			}
			try {
				// Failures while recording the end step are logged and swallowed, so run itself
				// does not rethrow.
				step.createStepLog(i + 1, percent);
				step.execute();
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
		} finally {
			// 释放互斥机器信号量
			try {
				// Each cleanup call has its own try, so one failure does not skip the ones after
				// it.
				runner.releaseMutex();
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			} // 需要删除MQ
			if (MRPUtil.isByMQ()) {
				try {
					ctx.getMQManager().destroyMRPControllerMQ(ctx.getMRPContextId());
				} catch (Throwable t) {
					logger.error("MRPRunner", t);
				}
			}
			MRPCacheManager.clearCache(ctx);
			try {
				MRPCalcManager.destroyRunner(ctx.getMRPContextId());
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			try {
				lr.saveStepLog(true);
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			try {
				ctx.tearDown();
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			// 删除自身
			onTerminated();
			boolean isDynamicGC = (Boolean) ctx.getCfgValue(EnvCfgItem.DYNAMIC_GC_ENABLED);
			if (isDynamicGC) {
				MRPCalcStateManager.doFullGC();
			}
		}
	}

	/**
	 * Marks the master terminated and stops the master worker. It then clears caches and shuts
	 * down and unregisters the context that MRPCalcManager holds under this id, if there is one.
	 */
	private void onTerminated() {
		// 停止心跳
		try {
			stateManager.setMasterTerminated();
		} catch (Throwable t) {
			logger.error("MRPRunner", t);
		}
		stateManager.stopMasterWorker();
		// 清理缓存
		MRPCacheManager.clearCache(this.ctx);
		// 清理ctx
		String mrpContextId = this.ctx.getMRPContextId();
		// The context is looked up again by id and may be absent, in which case only the log line
		// follows.
		IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
		if (ctx != null) {
			ctx.setShutdown();
			MRPCalcManager.removeContext(mrpContextId);
		}
		logger.info("MRPRunner (ctxId=" + mrpContextId + ") terminated");
	}

}
