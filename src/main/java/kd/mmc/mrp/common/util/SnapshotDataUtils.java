/*
 * Snapshot entry points that always work on live business data: the snapshot version is always
 * null, and queries go straight to QueryServiceHelper.
 */
package kd.mmc.mrp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预测所用的数据快照；本产品不做数据快照，直接查询业务数据
 */
public class SnapshotDataUtils {

    /** 运算的快照版本：无快照，为空 */
    public static Long getVersionIdByRunLogNumber(String runLogNumber) {
        return null;
    }

    /** 快照版本中的数据；无快照时查询业务数据 */
    public static DataSet queryDataSet(String algoKey, Long versionId, String entityName, String selectFields, QFilter[] filters) {
        // versionId plays no part, so the null from getVersionIdByRunLogNumber can be passed as
        // is; no extra argument is given after the filters.
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
