/*
 * Turns an MRP data source configuration into a query on its source bill and normalizes the rows
 * fetched for it. The configuration's field transfer holds source-to-target field pairs.
 * getQueryModuleByModel turns these pairs into aliased select expressions. getDataSetByModel
 * lower-cases the result's column names into an in-memory data set, and getSrcMaterialField looks
 * a pair up in the reverse direction.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * MRP数据源（mrp_resource_dataconfig）：来源单据与字段映射（mrp_billfieldtransfer）转为查询
 */
public class DataSourceUtil {

    /** 查询来源单据，选择项为 "(来源字段) AS 目标字段"；filter 为附加条件 */
    public static FetchDataQueryModule getQueryModuleByModel(Long dataSourceId, QFilter filter) {
        // The configuration is read from cache, and the field transfer is a referenced object on
        // it.
        DynamicObject transfer = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, "mrp_resource_dataconfig")
                .getDynamicObject("billfieldtransfer");
        List<String> selFields = new ArrayList<>();
        for (DynamicObject map : transfer.getDynamicObjectCollection("entryentity")) {
            // Each mapping row becomes one aliased expression; for example, srcfield material.id
            // and targetfield materialid give (material.id) AS materialid.
            selFields.add("(" + map.getString("srcfield") + ") AS " + map.getString("targetfield"));
        }
        // A null filter becomes an empty filter array rather than an array holding null.
        return new FetchDataQueryModule(transfer.getString("srcbill"), selFields,
                filter == null ? new QFilter[0] : new QFilter[] { filter });
    }

    /** 按调用方对来源单据的筛选条件查询数据源（数据源本身没有附加条件） */
    public static FetchDataQueryModule getQueryModuleByModelFilter(long dataSourceId, QFilter filter) {
        return getQueryModuleByModel(dataSourceId, filter);
    }

    /** 按预留依赖创建的需求数据源（母件的相关需求，如生产用料清单） */
    public static boolean isDependRequire(DynamicObject dataSource) {
        return dataSource.getBoolean("isdependrequire");
    }

    /** 来源数据的列名转为小写的标准字段名 */
    public static DataSet getDataSetByModel(FetchDataQueryModule module, DataSet raw) {
        String[] names = raw.getRowMeta().getFieldNames();
        for (int i = 0; i < names.length; i++) {
            // Locale.ENGLISH keeps the lower-casing independent of the default locale, for example
            // of the Turkish dotless i.
            names[i] = names[i].toLowerCase(Locale.ENGLISH);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : raw) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        // Every row is copied into memory before this close, so the caller must not read raw
        // again.
        raw.close();
        return new MemDataSet(new RowMeta(names), rows);
    }

    /** 映射到标准字段的来源字段，未映射时为空串 */
    public static String getSrcMaterialField(DynamicObject dataSource, String stdField) {
        for (DynamicObject map : dataSource.getDynamicObject("billfieldtransfer").getDynamicObjectCollection("entryentity")) {
            // Matching is case-insensitive and the first matching row wins; with no match an empty
            // string is returned.
            if (stdField.equalsIgnoreCase(map.getString("targetfield"))) {
                return map.getString("srcfield");
            }
        }
        return "";
    }
}
