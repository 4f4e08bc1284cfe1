package kd.mmc.mrp.controlnode.framework.step.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.mservice.mrp.RunCPSServiceImpl;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/** The full-kit calculation (CalcNetDemand, CalcShortage, CalcCPSResultReport) through RunCPSServiceImpl.startCPS on stubs/example/cps.json. */
class CPSCalcTest {

    private static final long PLAN = 200001L;
    private static final String MO = "pom_mftorder";

    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/cps.json");
    }

    @Test
    void theExample() throws Exception {
        run(new Long[] { 700101L, 11L });
        System.out.println(dump("mrp_cps_detail", "entryentity.material,entryentity.supmaterial,entryentity.supplybillf7,entryentity.supplybillno,entryentity.supplyqty,entryentity.llc,entryentity.billno,entryentity.fullsetstatus,entryentity.ishandle,entryentity.supplydate"));
        System.out.println(dump("mrp_cps_shortage", "entryentity.material,entryentity.adjustqty,entryentity.srcdemandqty,entryentity.supplyqty,entryentity.llc,entryentity.billno"));
        System.out.println(dump("mrp_cps_resultdatas", "entryentity.billno,entryentity.material,entryentity.cpsqty,entryentity.cancpsqty,entryentity.status,entryentity.cpsdate"));
    }

    private DynamicObject run(Long[]... bills) throws Exception {
        Launcher.loadData(data);
        Long logId = new RunCPSServiceImpl().startCPS(PLAN, MO, Arrays.asList(bills));
        assertTrue(ThreadPools.awaitIdle(60000L));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log");
        System.out.println(Launcher.formatRunLog(logId));
        return log;
    }

    private static List<String> dump(String entity, String fields) {
        List<String> rows = new ArrayList<>();
        String[] names = fields.split(",");
        for (DynamicObject row : EntityStore.query(entity, fields, null, null)) {
            StringBuilder s = new StringBuilder();
            for (String n : names) {
                Object v = row.get(n);
                s.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
            rows.add(s.toString().trim());
        }
        return rows;
    }
}
