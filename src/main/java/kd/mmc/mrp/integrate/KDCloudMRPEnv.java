package kd.mmc.mrp.integrate;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.ORM;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

/**
 * MRP运算环境：由运算日志（mrp_caculate_log）创建，一次运算一个
 */
public class KDCloudMRPEnv implements IMRPEnvProvider {

    private final String mrpContextId = UUID.randomUUID().toString();
    private final DynamicObject runLog;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<EnvCfgItem, Object> cfg = new EnumMap<>(EnvCfgItem.class);
    private final MRPEventManager eventManager = new MRPEventManager(mrpContextId);
    private final IMRPExecuteLogRecorder recorder;
    private volatile boolean shutdown;
    private final IMRPSDKEnv sdkEnv = new IMRPSDKEnv() {
    };

    public KDCloudMRPEnv(DynamicObject runLog) {
        this.runLog = runLog;
        this.recorder = new MRPExecuteLogRecorder(runLog.getPkValue());
        replaceService(new RunLogModel(runLog));
        replaceService(new PlanModel(this));
        replaceService(new RequireDataModel());
        replaceService(new InventoryModel());
        services.put(IMRPEventManager.class, eventManager);
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public String getRunMode() {
        return runLog.getString("runtype");
    }

    @Override
    public String getRunModeName() {
        return getRunMode();
    }

    @Override
    public String getPlanId() {
        return String.valueOf(runLog.getLong("plangram"));
    }

    @Override
    public String getRunLogPlanOrgId() {
        return String.valueOf(runLog.getLong("createorg"));
    }

    @Override
    public String getRunLogPlanOrgName() {
        return runLog.getString("createorg.name");
    }

    @Override
    public Date getPlanDate() {
        return runLog.getDate("plandate");
    }

    @Override
    public synchronized Object getCfgValue(EnvCfgItem item) {
        return cfg.computeIfAbsent(item, EnvCfgItem::getValue);
    }

    /**
     * 运算开始时读取全部配置，运算过程中各步骤使用同一份配置
     */
    @Override
    public synchronized void preLoadSysConfiguration() {
        for (EnvCfgItem item : EnvCfgItem.values()) {
            cfg.put(item, item.getValue());
        }
    }

    @Override
    public synchronized <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    /**
     * 以服务的类及其父类登记服务，替换原有的同类服务
     */
    @Override
    public synchronized void replaceService(Object service) {
        for (Class<?> type = service.getClass(); type != Object.class; type = type.getSuperclass()) {
            services.put(type, service);
        }
    }

    @Override
    public IMRPEventManager getMQManager() {
        return eventManager;
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        return recorder;
    }

    @Override
    public int initRuntimeEnv() {
        shutdown = false;
        return 0;
    }

    @Override
    public void clearRuntimeEnv() {
        MRPCacheManager.clearCache(this);
    }

    /**
     * 运算已被终止（手工终止、计算失败或环境已关闭）时抛出异常
     */
    @Override
    public void testEnvStatus() {
        if (eventManager.isManuTerminated() || shutdown) {
            throw new MRPManuStopException(ResManager.loadKDString("运算已被手工终止。", "KDCloudMRPEnv_0", "mmc-mrp-integrate"));
        }
        Throwable failure = eventManager.getFailure();
        if (failure != null) {
            throw new MRPBizException(failure, new ErrorCode("mrp.calcFailed", String.valueOf(failure.getMessage())));
        }
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public synchronized void tearDown() {
        MRPCacheManager.clearCache(this);
        cfg.clear();
    }

    @Override
    public ORM getORM() {
        return ORM.create();
    }

    @Override
    public IMRPSDKEnv getMrpSdkEnv() {
        return sdkEnv;
    }
}
