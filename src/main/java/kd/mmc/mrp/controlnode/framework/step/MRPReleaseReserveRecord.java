/*
 * Releases reservation records for the materials enabled in this run, using the plan model's
 * release mode, but only when the plan model has reservation turned on. The result is added to the
 * step's dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.utils.ReserveUtil;

public class MRPReleaseReserveRecord extends AbstractMRPStep {

  public MRPReleaseReserveRecord(IMRPEnvProvider ctx) {
    super(ctx);
  }

  @Override
  protected void innerExecute() {
    PlanModel planModel = this.ctx.getService(PlanModel.class);
    boolean isReserve = planModel.isReserve();
    String releaseMode = planModel.getReleaseMode();
    if (isReserve) {
      // 获取本次运算启用的物料
      Set<String> enableMaterials = new HashSet<>(this.ctx.getEnableMaterialIds());
      // Adds to any existing dataAmount rather than replacing it.
      this.dataAmount +=
          ReserveUtil.releaseReserveRecordByMaterials(this.ctx, enableMaterials, releaseMode);
    }
  }

  @Override
  public String getStepDesc(Locale locale) {
    return Tips.getReleaseReserveRecord();
  }

}
