// Stand-in for Kingdee's MRP SDK (kd.sdk.mmc.mrp): the extension point that changes the filters of the plan orders
// and collaborative orders an MRP run clears.
package kd.sdk.mmc.mrp.extpoint;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

public interface IMRPClearHistoryDataPlugin {

    QFilter[] getPlanOrderClearFilters(IMRPSDKEnv env, List<QFilter> filters);

    QFilter[] getCollaborativeOrderClearFilters(IMRPSDKEnv env, List<QFilter> filters);
}
