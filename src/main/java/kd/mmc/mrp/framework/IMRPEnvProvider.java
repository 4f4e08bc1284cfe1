package kd.mmc.mrp.framework;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

/**
 * MRP运算环境：一次运算的上下文，提供运算日志、计划方案、配置、服务与日志记录器
 */
public interface IMRPEnvProvider {

    String getMRPContextId();

    String getRunLogNumber();

    DynamicObject getRunLog();

    String getRunMode();

    String getRunModeName();

    String getPlanId();

    String getRunLogPlanOrgId();

    String getRunLogPlanOrgName();

    Date getPlanDate();

    Object getCfgValue(EnvCfgItem item);

    <T> T getService(Class<T> type);

    void replaceService(Object service);

    IMRPEventManager getMQManager();

    IMRPExecuteLogRecorder createLogRecorder();

    int initRuntimeEnv();

    void preLoadSysConfiguration();

    void clearRuntimeEnv();

    void testEnvStatus();

    void setShutdown();

    void tearDown();

    ORM getORM();

    /**
     * 扩展插件所见的运算环境
     */
    IMRPSDKEnv getMrpSdkEnv();
}
