/*
 * Both lookups return null for every input, so callers must treat a null version or table name as
 * the no-snapshot case.
 */
package kd.mmc.mrp.integrate.utils;

/**
 * 运算数据快照
 */
public class SnapshotDataIntegrateUtils {

    /**
     * 运算所用数据快照的版本；为空表示运算直接查询业务数据（本产品不做数据快照）
     */
    public static Long getVersionIdByRunLogNumber(String runLogNumber) {
        return null;
    }

    /** 快照版本中表的最新快照表名；无快照时为空 */
    public static String queryLatestSnapTableName(Long versionId, String route, String tableName) {
        return null;
    }
}
