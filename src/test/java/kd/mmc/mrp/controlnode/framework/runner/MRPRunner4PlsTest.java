/*
 * Runs the production-line scheme runner on the pls-run.json stub data, then checks the stored run
 * log and the scheme's edit lock. A free scheme runs its business plan from the start step to a
 * finished log, clears detail history and leaves no lock behind. When another holder took the
 * scheme's lock first, the run throws, its new log is deleted and the lock stays with that holder.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

class MRPRunner4PlsTest {

    /**
     * Probes and takes the scheme's edit lock from the test's side.
     */
    private final DataMutex mutex = MutexFactory.createDataMutex();
    private DynamicObject runLog;

    @BeforeEach
    void setUp() throws IOException {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        JSONObject data = Launcher.readData("stubs/example/pls-run.json");
        Launcher.loadData(data);
        // Each test starts from an empty database with user 1001 and a fresh run log built from
        // the stub's run section.
        runLog = Launcher.createRunLog(data.getJSONObject("run"));
    }

    @Test
    void theSchemesBusinessPlanRunsFromThePlsStartStepUnderTheSchemesLock() throws InterruptedException {
        new MRPRunner4Pls().run(MRPIntegrateFactory.createMRPEnv(runLog));
        // The run continues on pool threads, so the log is read only after the pools go idle,
        // within 60 seconds.
        assertTrue(ThreadPools.awaitIdle(60000L));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("生产线方案运算开始", "清理计算明细与执行结果历史", "运算结束"), RESExecServiceTest.stepNames(log));
        assertTrue(log.getDynamicObjectCollection("entryentity").get(1).getString("entrydetailmsg").contains("清理历史明细数据分录行数： 3"));
        // Detail 600001 is cleared, while 600002 survives the cleanup.
        assertNull(BusinessDataServiceHelper.loadSingle(600001L, "mrp_calcdetail"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(600002L, "mrp_calcdetail"));
        // Release returning false shows that no lock is left on scheme 620001 once the run has
        // ended.
        assertFalse(mutex.release("620001", "mrp_pls_scheme", "edit"));
    }

    @Test
    void aLockedSchemeIsRefusedItsLogDeletedAndTheHolderKeepsTheLock() {
        assertTrue(mutex.require("620001", "mmc.mrp", "mrp_pls_scheme", "edit", true));

        MRPBizException e = assertThrows(MRPBizException.class, () -> new MRPRunner4Pls().run(MRPIntegrateFactory.createMRPEnv(runLog)));

        assertEquals("方案正在运算中，运算日志PLS-0001申请互斥锁失败。", e.getMessage());
        assertNull(BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log"));
        // True shows that the refused run did not release the lock it failed to get.
        assertTrue(mutex.release("620001", "mrp_pls_scheme", "edit"));
    }
}
