// Stand-in for the maker's planning data-fetch module (kd.mpscmm.msplan): the query of one MRP data source (entity, select items, filters).
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {

    private final String mt;
    private final List<String> selFields;
    private String oql;
    private QFilter[] qFilters;

    public FetchDataQueryModule(String mt, List<String> selFields, QFilter[] qFilters) {
        this.mt = mt;
        this.selFields = selFields;
        this.oql = String.join(",", selFields);
        this.qFilters = qFilters;
    }

    public String getMt() {
        return mt;
    }

    public String getOql() {
        return oql;
    }

    public void setOql(String oql) {
        this.oql = oql;
    }

    /** The select items "(source field) AS target field". */
    public List<String> getSelFields() {
        return selFields;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
