// Stand-in for the Kingdee Cosmic platform (kd.bos): application parameters, kept as bos_appparam rows (application id, org, a JSON object of values).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The parameters of the application in the org; empty when none are set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "data", new QFilter[] {
                new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId()) });
        Map<String, Object> params = new HashMap<>();
        if (row != null && row.getString("data") != null && !row.getString("data").isEmpty()) {
            params.putAll(JSON.parseObject(row.getString("data")));
        }
        return params;
    }
}
