// Stand-in for the Kingdee Cosmic platform (kd.bos): a sharding hint condition; the stand-in database is not sharded.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType filterType, Object value) {
    }
}
