/*
 * For each enabled requirement data source, queries its rows and collects the distinct pairs of
 * configured code and production organisation for which both ids are positive. When the plan
 * selects materials, the query is first narrowed to the selected material ids. The collected pairs
 * are cached as one JSON array under the context's require-config key, and their count is added to
 * dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 获取需求来源中的配置号-生产组织列表，并写入缓存
 */
public class MRPGetRequireConfigList extends AbstractMRPStep {

    public MRPGetRequireConfigList(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        // This set also holds any register id that CPSWIPSupply2Require.loadRequireData added to
        // the enabled requires.
        Set<Long> requireModelIds = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());

        String jsonStr = MRPCacheManager.getInst().getData(this.ctx,
                MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()));
        Set<String> mIds = null;
        // mIds stays null when no selected-material list is cached, and then the material filter
        // below is skipped even for a select-material plan.
        if (jsonStr != null)
            mIds = new HashSet<>(JSON.parseArray(jsonStr, String.class));
        Set<String> configs = new HashSet<>(16);
        for (Long id : requireModelIds) {
            FetchDataQueryModule dataQueryModule = DataSourceUtil.getQueryModuleByModel(id, null);
            DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(id, "mrp_resource_dataconfig");
            CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
            DataSet dataSet = null;
            try {
                // 指定了计划物料，进行过滤
                if (cacheDatas.isSelectMaterialPlan() && mIds != null) {
                    String srcMaterial = DataSourceUtil.getSrcMaterialField(mrpDs,
                            DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
                    // The filter is added only when the data source maps a source field to the
                    // requirement material field.
                    if (StringUtils.isNotEmpty(srcMaterial)) {
                        QFilter[] qFilters = dataQueryModule.getqFilters();
                        QFilter[] newFilters = new QFilter[qFilters.length + 1];
                        // The existing filters are shifted one slot to the right so that the
                        // material filter takes index 0; e.g. two existing filters become three,
                        // with the new filter first.
                        System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);

                        newFilters[0] = new QFilter(srcMaterial, "in", MRPUtil.setStringParseLong(mIds));
                        dataQueryModule.setqFilters(newFilters);
                    }
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), dataQueryModule.getMt(),
                        dataQueryModule.getOql(), dataQueryModule.getqFilters(), null);
                dataSet = DataSourceUtil.getDataSetByModel(dataQueryModule, dataSet);
                // Data sources whose result lacks either the configured-code or the production-org
                // column are skipped, and the finally block still closes their DataSet.
                if (dataSet.getRowMeta()
                        .getFieldIndex(
                                DefaultField.RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH),
                                false) < 0
                        || dataSet
                        .getRowMeta().getFieldIndex(
                                DefaultField.RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH),
                                false) < 0) {
                    continue;
                }
                for (Row row : dataSet) {
                    Long config = row.getLong(DefaultField.RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH));
                    Long org = row.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH));
                    // A pair is written as "config-org", e.g. config 101 and org 7 give "101-7";
                    // the set keeps each pair once across all data sources.
                    if (config > 0 && org > 0)
                        configs.add(config.toString() + '-' + org.toString());
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        // Nothing is cached when no pair was found.
        if (!configs.isEmpty())
            MRPCacheManager.getInst().putSubData(this.ctx,
                    MRPRuntimeConsts.getRequireConfigKey(this.ctx.getMRPContextId()),
                    MRPRuntimeConsts.getDataKey(null, null, ""), JSON.toJSONString(configs));

        // dataAmount counts distinct pairs, not rows read.
        dataAmount += configs.size();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getRequireConfigList();
    }
}
