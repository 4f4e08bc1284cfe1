/*
 * Runs as an MRP step after a calculation run: it submits that run's plan orders and collaborative
 * plan orders in batches, as the plan program parameters read from the context direct.
 * innerExecute reads the parameters. dealAutoAuditPlanOrders and dealAutoAuditCollaborativeBill
 * then page through the ids of records whose planoperatenum equals the run number. Each full batch
 * is loaded, flagged and passed to the "submit" operation. Plan orders may also be flagged for
 * automatic drop when their order type and order date qualify. Failed plan-order submissions go to
 * a drop log through failInfoUpdate, which also collects planners to notify per organization, and
 * success counts add to dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mrp.business.helper.MessageServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单自动审核
 */
public class MRPMAutoAuditPlanOrderDatas extends AbstractMRPStep {

    /**
     * 定义计划订单投放log
     */
    private static final Log logger = LogFactory.getLog(MRPMAutoAuditPlanOrderDatas.class);

    /**
     * Step log recorder for this run, used only when a plan-order submit throws. Java runs field
     * initializers after super(ctx) returns, so ctx here is already the value the superclass
     * constructor received.
     */
    IMRPExecuteLogRecorder log = ctx.createLogRecorder();

    /**
     * 构造函数，传入执行环境上下文
     *
     * @param ctx 执行环境上下文
     */
    public MRPMAutoAuditPlanOrderDatas(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * 计算步骤描述
     *
     * @param locale 多语言
     * @return
     */
    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getGenPlanorders();
    }

    /**
     * 计算步骤内容
     */
    @Override
    protected void innerExecute() {
        DynamicObject caculatelog = ctx.getRunLog();
        // The run number selects records in both queries: only orders whose planoperatenum equals
        // it are processed.
        String number = caculatelog.getString("number");
        logger.info("获取自动提交审核运算号编码：" + number);
        Boolean isautoauditplanbill = (Boolean) ctx.getPlanDataByParam("isautoauditplanbill");
        logger.info("获取参数计划方案自动审核计划订单：" + isautoauditplanbill);
        String auditordertype = (String) ctx.getPlanDataByParam("auditordertype");
        logger.info("获取参数计划方案订单类型：" + auditordertype);
        String dropOrderType = (String) ctx.getPlanDataByParam("dropordertype");
        logger.info("获取参数计划方案自动投放订单类型：{}", dropOrderType);
        boolean sendDropFailMsg = (boolean) ctx.getPlanDataByParam("senddropfailmsg");
        logger.info("获取参数计划方案投放失败发送通知：{}", sendDropFailMsg);
        // When failure notices are enabled, only the current plan program id goes into this set.
        // failInfoUpdate notifies planners only for orders whose plan program is in the set, so an
        // empty set means nobody is notified.
        Set<Long> sendMsgProgramIdSet = new HashSet<>(16);
        if (sendDropFailMsg) {
            Long planProgramId = (Long) ctx.getPlanDataByParam("id");
            sendMsgProgramIdSet.add(planProgramId);
        }
        Boolean isautoacollaborativebill = (Boolean) ctx.getPlanDataByParam("isautoacollaborativebill");
        logger.info("获取参数计划方案自动审核协同计划单：" + isautoacollaborativebill);
        Integer droptimerange = (Integer) ctx.getPlanDataByParam("droptimerange");
        logger.info("获取参数计划方案投放时间范围：" + droptimerange);
        Integer dropbatchcount = (Integer) ctx.getPlanDataByParam("dropbatchcount");
        // A null or zero batch size falls back to 1000 ids per submit call, e.g. 2500 matching
        // orders are submitted as 1000, 1000 and 500.
        if (dropbatchcount == null || dropbatchcount == 0) {
            dropbatchcount = 1000;
        }
        logger.info("获取参数计划方案投放分批参数：" + dropbatchcount);
        Boolean isautodropplanbill = (Boolean) ctx.getPlanDataByParam("isautodropplanbill");
        logger.info("获取参数计划方案自动投放：" + isautodropplanbill);
        // Plan orders are handled first. That method returns 0 without querying when automatic
        // audit is off.
        dataAmount += dealAutoAuditPlanOrders(isautoauditplanbill,isautodropplanbill,droptimerange,number,auditordertype,dropOrderType,sendMsgProgramIdSet,dropbatchcount);
        // Collaborative orders are processed only when this parameter is true.
        if (!isautoacollaborativebill) {
            return;
        }
        dataAmount += dealAutoAuditCollaborativeBill(isautoacollaborativebill,number,auditordertype,dropbatchcount);
    }


    /**
     * 协同计划单
     */
    private int dealAutoAuditCollaborativeBill(Boolean isautoacollaborativebill,String number,String auditordertype,Integer dropbatchcount){
        if (!isautoacollaborativebill){
            return 0;
        }
        int successCount = 0;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mrp_collaborativeorder");
        // Only ids are queried here. Full records are loaded per batch in dealCollaborativeBill,
        // so each load and submit covers at most dropbatchcount records.
        try (DataSet ds = QueryServiceHelper.queryDataSet(MRPMAutoAuditPlanOrderDatas.class.getName(), "mrp_collaborativeorder",
                "id",
                new QFilter[]{new QFilter("planoperatenum", "=", number)},
                null)) {
            Set<Long> dataIds = new HashSet<>(1000);
            while (ds.hasNext()) {
                Row row = ds.next();
                dataIds.add(row.getLong("id"));
                // Each full batch is submitted, then the set is cleared so it can be refilled.
                if (dataIds.size() >= dropbatchcount) {
                    successCount += dealCollaborativeBill(dataIds,dataEntityType,isautoacollaborativebill);
                    dataIds.clear();
                }
            }
            // The remainder after the loop is submitted once, and skipped when empty so no submit
            // runs with zero records.
            if (dataIds.isEmpty()) {
                return successCount;
            }
            successCount += dealCollaborativeBill(dataIds,dataEntityType,isautoacollaborativebill);
        }
        return successCount;
    }

    /**
     * 协同计划单执行提交操作
     * @param dataIds
     * @param dataEntityType
     * @param isautoacollaborativebill
     * @return
     */
    private int dealCollaborativeBill(Set<Long> dataIds, MainEntityType dataEntityType, Boolean isautoacollaborativebill){
        DynamicObject[] datas = BusinessDataServiceHelper.load(dataIds.toArray(new Object[0]), dataEntityType);
        for (DynamicObject data : datas) {
            // The success count comes from getSuccessPkIds, so records that fail submission are
            // not counted, and no failure log is written for collaborative orders.
            data.set("isautoaudit", isautoacollaborativebill);
        }
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "mrp_collaborativeorder",
                datas, option);
        int successCount = operationResult.getSuccessPkIds().size();
        return successCount;
    }


    /**
     * 计划订单
     * @param isautoauditplanbill
     * @param isautodropplanbill
     * @param droptimerange
     * @param number
     * @param auditordertype
     * @param dropOrderType
     * @param sendMsgProgramIdSet
     * @param dropbatchcount
     * @return
     */
    private int dealAutoAuditPlanOrders(Boolean isautoauditplanbill, Boolean isautodropplanbill, Integer droptimerange, String number, String auditordertype, String dropOrderType, Set<Long> sendMsgProgramIdSet, Integer dropbatchcount){
        if (!isautoauditplanbill) {
            return 0;
        }
        int successCount = 0;
        List<QFilter> qfs = new ArrayList<>(2);
        // The order-type filter is added only when the parameter names at least one non-blank
        // type. Otherwise every plan order of the run is selected.
        QFilter qf = getauditordertypeQfilter(auditordertype);
        if (qf != null) {
            qfs.add(qf);
        }
        qfs.add(new QFilter("planoperatenum", "=", number));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mrp_planorder");
        try (DataSet ds = QueryServiceHelper.queryDataSet(MRPMAutoAuditPlanOrderDatas.class.getName(), "mrp_planorder",
                "id",
                qfs.toArray(new QFilter[0]),
                null)) {
            Set<Long> dataIds = new HashSet<>(dropbatchcount);
            while (ds.hasNext()) {
                Row row = ds.next();
                dataIds.add(row.getLong("id"));
                // Same batching as for collaborative orders: a full set is processed and cleared,
                // and a non-empty remainder is processed after the loop.
                if (dataIds.size() >= dropbatchcount) {
                    successCount += dealData(dataIds,isautoauditplanbill,isautodropplanbill,droptimerange,dropOrderType,dropbatchcount,dataEntityType,sendMsgProgramIdSet);
                    dataIds.clear();
                }
            }
            if (dataIds.isEmpty()) {
                return successCount;
            }
            successCount += dealData(dataIds,isautoauditplanbill,isautodropplanbill,droptimerange,dropOrderType,dropbatchcount,dataEntityType,sendMsgProgramIdSet);
        }
        return successCount;
    }

    /**
     * 获取计划订单类型过滤器
     * @param auditordertypeGroup
     * @return
     */
    private QFilter getauditordertypeQfilter(String auditordertypeGroup){
        QFilter qf = null;
        if (StringUtils.isBlank(auditordertypeGroup)) {
            return qf;
        }
        // Example: "A,,B" splits into "A", "" and "B". The empty entry is skipped and the filter
        // becomes ordertype in {A, B}. Entries are not trimmed. If every entry is blank, null is
        // returned and no type filter applies.
        String[] auditordertypes = auditordertypeGroup.split(",");
        if (auditordertypes == null || auditordertypes.length == 0) {
            return qf;
        }
        Set<String> auditordertypeSet = new HashSet<>(16);
        for (String auditordertypStr : auditordertypes) {
            if (StringUtils.isBlank(auditordertypStr)) {
                continue;
            }
            auditordertypeSet.add(auditordertypStr);
        }
        if (!auditordertypeSet.isEmpty()) {
            qf = new QFilter("ordertype", "in", auditordertypeSet);
        }
        return qf;
    }

    /**
     * 处理数据
     * @param dataIds
     * @param isautoauditplanbill
     * @param isautodropplanbill
     * @param droptimerange
     * @param dropOrderType
     * @param dropbatchcount
     * @param dataEntityType
     * @param sendMsgProgramIdSet
     * @return
     */
    private int dealData (Set<Long> dataIds,Boolean isautoauditplanbill,Boolean isautodropplanbill,Integer droptimerange,String dropOrderType,Integer dropbatchcount,MainEntityType dataEntityType,Set<Long> sendMsgProgramIdSet){
        int successCount = 0;
        List<DynamicObject> updates = new ArrayList<>(dropbatchcount);
        DynamicObject[] datas = BusinessDataServiceHelper.load(dataIds.toArray(new Object[0]), dataEntityType);
        for (DynamicObject data : datas) {
            // dealAutoAuditPlanOrders has already returned when this flag is false, so here every
            // loaded record is flagged and added to the submit list.
            if (isautoauditplanbill) {
                data.set("isautoaudit", isautoauditplanbill);
                // The drop flag is set on the same object before submit, so the submit operation
                // receives both flags together.
                dealAutoaDropPlanOrders(isautodropplanbill,droptimerange,data,isautoauditplanbill,dropOrderType);
                updates.add(data);
            }
        }
        // A null result means submit threw. That batch then counts as zero successes.
        OperationResult operationResult = executeOperatePlanOrder(updates, sendMsgProgramIdSet);
        if (operationResult != null) {
            successCount = operationResult.getSuccessPkIds().size();
        }
        return successCount;
    }

    /**
     * 计划订单执行提交操作
     * @param updates
     * @return
     */
    private OperationResult executeOperatePlanOrder(List<DynamicObject> updates, Set<Long> sendMsgProgramIdSet) {
        OperateOption option = OperateOption.create();
        OperationResult operationResult = null;
        try {
            operationResult = OperationServiceHelper.executeOperate("submit", "mrp_planorder",
                    updates.toArray(new DynamicObject[0]), option);
        } catch (Exception ex) {
            logger.error("计划订单自动提交报错:", ex);
            // The literal "%s" fills the first placeholder, so the message keeps a slot that
            // failInfoUpdate later replaces with each order's bill number. The second placeholder
            // receives the exception text.
            String sign = "%s";
            String error = String.format(ResManager.loadKDString("计划订单自动提交报错：计划订单编码“%1$s”提交系统繁忙，异常信息为%2$s，请稍后再试。",
                            "MRPMAutoAuditPlanOrderDatas_2", "mmc-mrp-mservice-controlnode",
                    new Object[0]),
                    sign, ex.getMessage());
            // When submit throws, every order of the batch is recorded as failed with the same
            // message.
            Map<Long, String> errorMessageMaps = getErrorMap(updates, error);
            failInfoUpdate(updates, errorMessageMaps, sendMsgProgramIdSet);
            log.updateStepLog("entrydetailmsg",
                    String.format(ResManager.loadKDString("计划订单自动提交报错:%s",
                            "MRPMAutoAuditPlanOrderDatas_4", "mmc-mrp-mservice-controlnode",
                    new Object[0]), ex.getMessage()));
            // The step log gets the exception text and is saved with false as its argument.
            log.saveStepLog(false);
            return operationResult;
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Per-order error handling runs only when the operation reports failure. A fully
        // successful result is returned unchanged.
        if (!operationResult.isSuccess()) {
            Map<Long, String> errorMessageMaps = Maps.newHashMapWithExpectedSize(operationResult.getAllErrorOrValidateInfo().size());
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("计划订单自动提交报错：",
                    "MRPMAutoAuditPlanOrderDatas_5", "mmc-mrp-mservice-controlnode",
                    new Object[0]));
            // The "%s" in this template stays unformatted here and is replaced with the bill
            // number in failInfoUpdate.
            error.append(ResManager.loadKDString("计划订单编码：%s。",
                    "MRPMAutoAuditPlanOrderDatas_6", "mmc-mrp-mservice-controlnode",
                    new Object[0]));
            if (StringUtils.isNotBlank(operationResult.getMessage())) {
                error.append(operationResult.getMessage());
            }
            List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
            // With no per-order infos, every order in the batch is treated as failed with the
            // general message.
            if (allErrors == null || allErrors.size() == 0) {
                Map<Long, String> errorMaps = getErrorMap(updates, error.toString());
                failInfoUpdate(updates, errorMaps, sendMsgProgramIdSet);
            } else {
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    // Infos without a pk, or for orders that were submitted successfully, are
                    // skipped, so successful orders get no failure log.
                    if (pkValue == null || successPkIds.contains(pkValue)) {
                        continue;
                    }
                    Long planorderId = Long.valueOf(pkValue.toString());
                    StringBuilder infoerror = new StringBuilder();
                    String errorMessage = errorMessageMaps.get(planorderId);
                    // Several infos for one order are joined. The first gets the general prefix,
                    // and later ones append only their own text: prefix+m1 becomes prefix+m1+m2,
                    // each part followed by "\n\r".
                    if (StringUtils.isNotBlank(errorMessage)) {
                        errorMessageMaps.put(planorderId, infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
                    } else {
                        errorMessageMaps.put(planorderId, infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
                    }
                }
                failInfoUpdate(updates, errorMessageMaps, sendMsgProgramIdSet);
            }
        }
        return operationResult;
    }

    /**
     * 获取错误信息
     * @param updates
     * @param error
     * @return
     */
    private Map<Long, String> getErrorMap(List<DynamicObject> updates, String error) {
        // No updates gives an empty map, so failInfoUpdate then logs nothing.
        if (updates == null || updates.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<Long, String> errorMap = new HashMap<>(updates.size());
        for (DynamicObject update : updates) {
            Long planorderId = update.getLong("id");
            errorMap.put(planorderId, error);
        }
        return errorMap;
    }

    /**
     * 失败记录
     * @param updates
     * @param errorMap
     */
    private void failInfoUpdate(List<DynamicObject> updates, Map<Long, String> errorMap, Set<Long> sendMsgProgram) {
        // Only orders with an entry in errorMap are logged. Notification targets are grouped by
        // the proorpurorg id, each group holding the planpersonid ids to notify.
        Map<Long, DynamicObject> orgs = new HashMap<>(updates.size());
        Set<Long> orgIds = new HashSet<>(updates.size());
        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(updates.size());
        String planoperatenum = null;
        Map<Long, Set<Long>> orgNotifiers = new HashMap<>(16);
        for (DynamicObject update : updates) {
            Long planorderId = update.getLong("id");
            String errorStr = errorMap.get(planorderId);
            if (errorStr == null) {
                continue;
            }
            // The placeholder is replaced only when splitting on "%s" gives exactly two pieces.
            // "code: %s. failed" splits in two and becomes "code: <billno>. failed". A message
            // ending in "%s" gives one piece, because Java drops trailing empty strings, so it
            // stays unchanged.
            if (errorStr.split("%s").length == 2) {
                errorStr = errorStr.replace("%s", update.getString("billno"));
            }
            // The stored schedule text is capped at 450 characters.
            if (errorStr.length() > 450) {
                errorStr = errorStr.substring(0, 450);
            }
            Map<String, Object> dropLog = dropLogMap.computeIfAbsent(planorderId, k -> new HashMap<>());
            dropLog.put("billno", update.getString("billno"));
            dropLog.put("planorderid", planorderId);
            dropLog.put("PROP_SOUREORDER", update.getDataEntityType().getName());
            dropLog.put("schedule", errorStr);
            dropLog.put("failtype", "B");
            // Each failed order gets one log entry keyed by its id, built from the order's bill
            // number, id, entity name and error text, with failtype "B".
            PlanOrderHelper.updateDropLogInfo(dropLog, update);
            // This is overwritten for each logged order, so sendMessage receives the value from
            // the last order that had an error. It is assigned before the null check, so it may be
            // null.
            planoperatenum = update.getString("planoperatenum");
            DynamicObject proorpurorg = update.getDynamicObject("proorpurorg");
            DynamicObject planPerson = update.getDynamicObject("planpersonid");
            DynamicObject planProgram = update.getDynamicObject("planprogram");
            // An order missing any of these values is still logged, but nobody is notified for it.
            if (planoperatenum == null || proorpurorg == null || planPerson == null || planProgram == null) {
                continue;
            }

            long planProgramId = planProgram.getLong("id");
            // Planners are notified only for plan programs that enabled failure notices.
            if (!sendMsgProgram.contains(planProgramId)){
                continue;
            }
            long proOrPurOrgId = proorpurorg.getLong("id");
            orgIds.add(proOrPurOrgId);
            orgs.put(proOrPurOrgId, proorpurorg);
            Set<Long> notifiers = orgNotifiers.computeIfAbsent(proOrPurOrgId, v -> new HashSet<>(16));
            notifiers.add(planPerson.getLong("id"));
        }
        // The log is recorded and the message sent once per batch, after every failed order has
        // been collected.
        PlanOrderHelper.recordDropPlanorderLog(dropLogMap, " ", "A");
        MessageServiceHelper.sendMessage(planoperatenum, orgIds, orgNotifiers, orgs, "A");
    }

    /**
     * 自动投放的相应处理
     * @param isAutoDropPlanBill
     * @param droptimerange
     * @param data
     * @param isautoauditplanbill
     * @param dropOrderType
     */
    private void dealAutoaDropPlanOrders (Boolean isAutoDropPlanBill,Integer droptimerange,DynamicObject data,Boolean isautoauditplanbill,String dropOrderType){
        // Sets the same isautoaudit value that dealData already set.
        data.set("isautoaudit", isautoauditplanbill);
        if (!isAutoDropPlanBill) {
            return;
        }
        // A blank drop range is treated as zero days, so the cutoff is the current time.
        if (StringUtils.isBlank(droptimerange)) {
            droptimerange = 0;
        }
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // The cutoff is now plus droptimerange days. With 3, an order dated two days ahead is
        // dropped and one dated five days ahead is not. A negative value moves the cutoff into the
        // past.
        cal.add(Calendar.DATE, droptimerange);
        Date newNow = cal.getTime();
        String ordertype = data.getString("ordertype");
        // This is a substring test on the parameter string: ordertype "A" passes for dropOrderType
        // "A,B".
        if (!dropOrderType.contains(ordertype)) {
            return;
        }
        Date orderdate = data.getDate("orderdate");
        // Orders without an order date are never flagged for drop.
        if (orderdate == null) {
            return;
        }
        if (orderdate.compareTo(newNow) > 0) {
            return;
        }
        // isautodrop is set only here. An order that fails any check keeps the value it was loaded
        // with.
        data.set("isautodrop", isAutoDropPlanBill);
    }

}
