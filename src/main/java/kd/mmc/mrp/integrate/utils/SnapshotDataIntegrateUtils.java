package kd.mmc.mrp.integrate.utils;

/**
 * 快照数据：本产品不做数据快照，运算读取实时数据
 */
public class SnapshotDataIntegrateUtils {

    /** 运算号对应的快照版本，无快照时为空 */
    public static Long getVersionIdByRunLogNumber(String runLogNumber) {
        return null;
    }

    /** 快照版本中表的最新快照表名，无快照时为空 */
    public static String queryLatestSnapTableName(Long versionId, String route, String tableName) {
        return null;
    }
}
