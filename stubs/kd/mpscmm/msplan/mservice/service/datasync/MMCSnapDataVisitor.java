// Stand-in for the maker's planning module (kd.mpscmm.msplan): reads of data snapshots; the stand-in keeps none, so callers query the live data.
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class MMCSnapDataVisitor {

    /** The rows of the snapshot version, or null when there is no snapshot (always, in the stand-in). */
    public DataSet localFastDataVisit(Long versionId, String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return null;
    }
}
