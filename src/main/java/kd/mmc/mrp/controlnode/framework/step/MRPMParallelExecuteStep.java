/*
 * Runs a set of MRP steps on a fixed thread pool in dependency order. targetRelations maps a step
 * to the steps waiting on it, and sourceRelations maps a step to those it still waits on. A step
 * is ready once it has no sourceRelations entry. execute builds the pool, then calls executeSteps
 * until the steps map is empty. Each call submits every ready step, polls the futures, and on each
 * completion drops that step and clears it from its followers' prerequisites. The steps and
 * sourceRelations maps are emptied as a side effect. createStepLog must be called first, because
 * the wrappers read the shared index it creates.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.framework.step.IMRPSubStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 多线程并行执行
 */
public class MRPMParallelExecuteStep implements IMRPStep, Thread.UncaughtExceptionHandler {

    private static final Log logger = LogFactory.getLog(MRPMParallelExecuteStep.class);

    private IMRPEnvProvider ctx;
    /**
     * Progress value handed to each step; see the worked example where it is lowered in
     * executeImpl.
     */
    private int percent;
    // 各并行步骤共享的步骤索引
    private AtomicInteger stepIdx;
    private Map<String, Set<String>> targetRelations; // A->B,C表示B,C依赖A
    private Map<String, Set<String>> sourceRelations; // A<-B,C表示A依赖于B,C
    /**
     * Finished steps are removed, so the caller's map is empty after a successful run.
     */
    private Map<String, IMRPStep> steps;
    private ExecutorService executor;

    public MRPMParallelExecuteStep(IMRPEnvProvider ctx, Map<String, Set<String>> targetRelations,
        Map<String, Set<String>> sourceRelations, Map<String, IMRPStep> steps) {

        this.ctx = ctx;

        this.targetRelations = targetRelations;
        this.sourceRelations = sourceRelations;
        this.steps = steps;
    }

    @Override
    public void createStepLog(int stepIdx, int percent) {
        // A single counter is shared by all wrappers, so log indexes stay unique across threads.
        this.stepIdx = new AtomicInteger(stepIdx);
        this.percent = percent;
    }

    @Override
    public void execute() {
        try {
            executeImpl();
        } finally {
            // Running doFinally in finally shuts the pool down even when a step failure propagates
            // out.
            doFinally();
        }
    }

    private void executeImpl() {

        String poolName = "MMC-mrp-parallel-executor";
        // This value is used as both core and maximum size; the unboxing cast needs a non-null
        // Integer.
        int poolSize = (Integer)ctx.getCfgValue(EnvCfgItem.MRP_CALC_PROCESSOR);
        logger.warn(String.format("mmc-mrprunner-poolsize-overflow, current: %s, processors: %s", poolSize,
            Runtime.getRuntime().availableProcessors()));
        // An executor left from an earlier run is reused; doFinally sets it to null, so a normal
        // run builds a fresh pool.
        if (executor == null) {
            executor = ThreadLifeCycleManager.wrapExecutorService(
                new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(Integer.getInteger("threadpool.fix.maxqueue.size", 100000)),
                    new ContextAwareableThreadFactory(poolName, this), new WaitingRejectedHandler()));
        }

        int stepSize = steps.size();
        // percent is lowered by the step count and raised by each level's size. For example, 50
        // with 4 steps becomes 46, a first level of 2 runs at 48 and a second level of 2 runs at
        // 50.
        percent -= stepSize;

        // Each pass runs one dependency level.
        while (!steps.isEmpty()) {
            executeSteps();
        }

    }

    public void doFinally() {
        if (executor == null) {
            return;
        }

        if (executor.isShutdown() || executor.isTerminated()) {
            this.executor = null;
            return;
        }

        // shutdown lets already queued tasks finish and returns without waiting for them.
        executor.shutdown();
        executor = null;
    }

    /**
     * 执行当前无前置依赖的一层步骤，完成后解除其对后续步骤的依赖
     */
    protected void executeSteps() {
        // 找到不依赖其他步骤的步骤 入度为0的数据节点。
        List<Map.Entry<String, IMRPStep>> levelSteps = new ArrayList<>();
        for (Map.Entry<String, IMRPStep> stepEntry : steps.entrySet()) {
            String id = stepEntry.getKey();
            // Only steps with no remaining prerequisite entry are taken; entries are removed once
            // their set empties.
            if (!sourceRelations.containsKey(id)) {
                levelSteps.add(stepEntry);
            }
        }

        // 执行对应的步骤，提交线程池并发执行
        percent += levelSteps.size();
        List<Future<String>> results = new ArrayList<>(levelSteps.size());
        for (Map.Entry<String, IMRPStep> stepEntry : levelSteps) {
            String id = stepEntry.getKey();
            IMRPStep step = stepEntry.getValue();

            // Every wrapper in the level gets the same percent value.
            Future<String> future = executor.submit(new MRPParallelWrapper(id, step, stepIdx, percent));
            results.add(future);
        }

        // The loop polls the futures without sleeping, calling ctx.testEnvStatus on every check,
        // including while steps are still running.
        while (!results.isEmpty()) {
            Iterator<Future<String>> iter = results.iterator();
            while (iter.hasNext()) {
                ctx.testEnvStatus();
                Future<String> future = iter.next();
                if (!future.isDone()) {
                    continue;
                }

                iter.remove();

                String id;
                try {
                    // The future is already done, so get does not block here.
                    id = future.get();
                } catch (Throwable e) {
                    Throwable failure = e;
                    Throwable cause = failure.getCause();
                    logger.error("mmc-mrprunner-parallel-execution-failed", failure);

                    if (cause != null) {
                        failure = cause;
                    }

                    MRPBizException wrapper =
                        new MRPBizException(failure, new ErrorCode("parallel-execution-failed", failure.getMessage()));
                    wrapper.setStackTrace(failure.getStackTrace());
                    throw wrapper;
                }

                // 移除已完成步骤对后续步骤的依赖关系
                Set<String> nexts = targetRelations.get(id);
                if (nexts != null) {
                    for (String nextId : nexts) {
                        Set<String> prevs = sourceRelations.get(nextId);
                        // 当孩子的父亲集合只有一个元素。则可以直接将其至为空。
                        if (prevs.size() <= 1) {
                            prevs.clear();
                        } else {
                            prevs.remove(id); // 从之前的移除
                        }

                        if (prevs.isEmpty()) {// 后续步骤的前置步骤都已执行完成
                            sourceRelations.remove(nextId);
                        }
                    }
                }

                // Removing the finished step here keeps the next pass from submitting it again.
                steps.remove(id);
            }
        }
    }

    public List<IMRPSubStep> getSubSteps() {
        return null;
    }

    public String getStepDesc(Locale locale) {
        return null;
    }

    public IMRPEnvProvider getMRPContext() {
        return ctx;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Exceptions thrown by submitted tasks are caught by their Future and surface through get,
        // not here.
        logger.error("mmc-mrp, uncaught-error, thread: " + t.getName(), e);
    }

    /**
     * 记录子步骤的初始索引，默认从2开始，多线程情况下，因为子线程可能先于父线程执行，因此若不显示指定初始值，可能导致排序有误＋覆盖的问题。
     */
    public int getInnerStepCount() {
        // After a run this is the next free index, that is, the initial index plus the number of
        // non-null steps started.
        return stepIdx == null ? 2 : stepIdx.get();
    }

    /**
     * Carries one step into the pool and returns its id, so the caller knows which dependencies to
     * release.
     */
    public static class MRPParallelWrapper implements Callable<String> {

        private String id;
        private IMRPStep step;
        private AtomicInteger stepIdx;
        private int percent;

        public MRPParallelWrapper(String id, IMRPStep step, AtomicInteger stepIdx, int percent) {
            this.id = id;
            this.step = step;
            this.stepIdx = stepIdx;
            this.percent = percent;
        }

        @Override
        public String call() throws Exception {
            // A null step only returns its id, so steps that depend on it are still released.
            if (step == null) {
                return id;
            }
            // getAndIncrement gives indexes in the order threads start steps, which can differ
            // from submission order.
            step.createStepLog(stepIdx.getAndIncrement(), percent);
            step.execute();
            return id;
        }
    }

    /**
     * 构造带RequestContext的ThreadFactory
     */
    public static class ContextAwareableThreadFactory implements ThreadFactory {
        private AtomicInteger threadCount = new AtomicInteger(0);

        private String poolName;
        private Thread.UncaughtExceptionHandler handler;

        private RequestContext rc;

        public ContextAwareableThreadFactory(String poolName, Thread.UncaughtExceptionHandler handler) {
            this.poolName = poolName;
            this.handler = handler;
            // The context is captured once, when the factory is built, not when each thread is
            // created.
            this.rc = RequestContext.get();
            if (null == rc) {
                throw new KDBizException(new ErrorCode("EMPTY_REQUEST_CONTEXT", "EMPTY_REQUEST_CONTEXT"));
            }
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Each new thread runs with its own copy of the captured context, wrapped for thread
            // life-cycle management.
            runnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(runnable, RequestContext.copy(rc)));
            // Threads are numbered from 1, e.g. MMC-mrp-parallel-executor-1.
            Thread worker = new Thread(runnable, poolName + "-" + threadCount.incrementAndGet());
            worker.setUncaughtExceptionHandler(handler);
            return worker;
        }
    }
}
