/*
 * Deletes material plan records flagged as MRP-generated that no order row in the output entity
 * references any more. The step ends early, without deleting, when the run log has a nonzero
 * snapshot version id or when another global plan run log with status D exists; in the latter case
 * it records a step message listing those logs. delMaterialPlanInfo runs these checks and fills
 * outputType, which deleteMRPMaterialPlan then reads, so it must be called only after them.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;

public class MRPMaterialPlanDel extends AbstractMRPStep {

  /**
   * Null until delMaterialPlanInfo sets it; names the entity whose materialplanid column marks
   * plans still in use.
   */
  private String outputType;

  public MRPMaterialPlanDel(IMRPEnvProvider ctx) {
    super(ctx);
  }

  @Override
  public String getStepDesc(Locale locale) {
    return Tips.getDeleteMaterialPlanInfo();
  }

  @Override
  protected void innerExecute() {
    delMaterialPlanInfo();
  }

  private void delMaterialPlanInfo() {
    String runLogNum = ctx.getRunLogNumber();
    Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);
    // Null or 0 means no snapshot version, so deletion may continue.
    if (versionId != null && versionId != 0L) {
      return;
    }
    RequireDataModel require = ctx.getService(RequireDataModel.class);
    outputType = require.getOutputType();
    if (!require.isPlanOrderExtendEntity()) {
      // 当未启用建议订单扩展分录时，还是往原订单分录中写数据
      outputType = "mrp_planorder";
    }

    // 存在其他计算状态为D的全局计划运算日志时，跳过删除
    QFilter runlogfilter = new QFilter("calculatestatus", "=", "D");
    // Excludes the current run log, so the current run never blocks itself.
    runlogfilter.and(new QFilter("number", "!=", runLogNum));
    runlogfilter.and(new QFilter("operatmodekey", "=", "mrp_globalplan"));
    DynamicObjectCollection runlogs =
        QueryServiceHelper.query("mrp_caculate_log", "id,number", new QFilter[] {runlogfilter});
    if (runlogs != null && !runlogs.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      // Joins the log numbers with commas and no trailing separator, e.g. two logs A and B give
      // "A,B".
      for (int i = 0; i < runlogs.size(); i++) {
        DynamicObject runlog = runlogs.get(i);
        sb.append(runlog.getString("number"));
        if (i < runlogs.size() - 1) {
          sb.append(',');
        }
      }
      String msg = String.format(ResManager.loadKDString("当前存在运行中的运算日志：%s，无法删除计划信息。",
          "MRPMaterialPlanDel_0", "mmc-mrp-mservice-controlnode"), sb.toString());

      IMRPExecuteLogRecorder log = ctx.createLogRecorder();
      log.updateStepLog("entrydetailmsg", msg);
      log.saveStepLog(false);
      return;
    }
    deleteMRPMaterialPlan();
  }

  private void deleteMRPMaterialPlan() {
    QFilter filter = new QFilter("ismrp", "=", true);
    // Starts as every MRP-flagged plan id; the set also absorbs duplicate ids.
    Set<Long> ids = new HashSet<>(0);
    DataSet planDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mpdm_materialplan", "id",
        new QFilter[] {filter}, null);
    try {
      while (planDataSet.hasNext()) {
        Row row = planDataSet.next();
        ids.add(row.getLong(0));
      }
    } finally {
      if (planDataSet != null) {
        planDataSet.close();
      }
    }
    // With no MRP plans there is nothing to check or delete.
    if (ids.isEmpty()) {
      return;
    }
    filter = new QFilter("materialplanid", "in", ids);
    DataSet outputDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), outputType,
        "materialplanid", new QFilter[] {filter}, null);
    try {
      while (outputDataSet.hasNext()) {
        Row row = outputDataSet.next();
        // Removes each plan still referenced, e.g. plans {1,2,3} with output rows referencing 2
        // leave {1,3} to delete.
        ids.remove(row.getLong(0));
      }
    } finally {
      if (outputDataSet != null) {
        outputDataSet.close();
      }
    }
    filter = new QFilter("id", "in", ids);
    // The result of the delete call is stored in dataAmount.
    dataAmount = DeleteServiceHelper.delete("mpdm_materialplan", new QFilter[] {filter});
  }

}
