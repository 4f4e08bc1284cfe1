/*
 * Reads the selected-bill data cached for the current MRP context and writes derived results back
 * to the same cache. It adds a cached count to dataAmount and gathers "config-org" pairs from
 * every cached selectbills entry. For a select-bill plan that has seed materials, it walks
 * parent-to-child material links one level at a time through the enabled require data sources that
 * depend on reservations. The link map, the expanded material set and the qualifying data source
 * ids are then stored under keys built from the context id.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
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
 * 依次获取所有选单需求、子件需求、相关物料、缓存到平台中
 */
public class MRPGetSelectBillRequireList extends AbstractMRPStep {
    public MRPGetSelectBillRequireList(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        boolean isReserve = planModel.isReserve();
        // Without reservation the step only records a warning in the step log and carries on with
        // the same calculation.
        if (!isReserve) {
            // 未启用预留时，记录计算结果可能不准确的提示
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("未启用预留进行选单计算，计算结果可能不准确。", "MRPGetSelectBillRequireList_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            lr.saveStepLog(false);
        }
        // The cached size must be numeric text, because Integer.parseInt throws on anything else;
        // when the key is absent, dataAmount is left unchanged.
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        if (json != null) {
            dataAmount += Integer.parseInt(json);
        }
        // The seed materials start the expansion, and mIds later also serves as the set of
        // materials already visited.
        json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        Set<String> mIds = new HashSet<>(0);
        if (json != null) {
            mIds = new HashSet<>(JSON.parseArray(json, String.class));
        }

        //选单配置-组织
        Set<String> configs = new HashSet<>(16);
        Set<Long> requireModelIds = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
        for (Map.Entry<String, String> entry : MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills").entrySet()) {
            String jsonStr = entry.getValue();
            if (jsonStr == null) {
                continue;
            }
            List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
            for (Object[] value : list) {
                // Rows with five or fewer elements are skipped, since index 4 holds the config id
                // and index 5 the org id.
                if (value.length > 5) {
                    Long config = MRPUtil.convert(value[4], 0L);
                    Long org = MRPUtil.convert(value[5], 0L);
                    // A pair is kept only when both ids are positive; for example config 12 and
                    // org 7 become "12-7", and the set drops repeats across entries.
                    if (config > 0 && org > 0) {
                        // configid-orgid
                        configs.add(config.toString() + '-' + org);
                    }
                }
            }
        }
        // When no pair is found, nothing is written, so any value already under that key stays as
        // it was.
        if (!configs.isEmpty()) {
            //存在配置时放入缓存
            MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getRequireConfigKey(ctx.getMRPContextId()), MRPRuntimeConsts.getDataKey(null, null, ""), JSON.toJSONString(configs));
        }
        // 预留物料关联关系
        if (cacheDatas.isSelectBillPlan() && !mIds.isEmpty()) {
            Set<String> ids = new HashSet<>(requireModelIds.size());
            List<FetchDataQueryModule> queryModules = new ArrayList<>(requireModelIds.size());
            for (Long modelId : requireModelIds) {
                // 检查是否存在根据预留创建物料数据源
                DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(modelId, "mrp_resource_dataconfig");
                // A data source qualifies only if it depends on requirements and maps both a
                // product field and a material field; only qualifying ids are recorded in ids.
                if(!DataSourceUtil.isDependRequire(mrpDs)){
                    continue;
                }
                String srcMaterialField = DataSourceUtil.getSrcMaterialField(mrpDs, DefaultField.RequireField.PRODUCT.getName().toLowerCase(Locale.ENGLISH));
                String materialField = DataSourceUtil.getSrcMaterialField(mrpDs, DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
                if (StringUtils.isNotEmpty(srcMaterialField) && StringUtils.isNotEmpty(materialField)) {
                    // 存在根据预留创建物料数据源
                    ids.add(modelId.toString());
                } else {
                    continue;
                }

                // 构造按母件物料查询子件物料的查询模型
                FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModel(mrpDs.getLong("id"), null);
                String oql = String.format("(%s) AS %s, (%s) AS %s", materialField, DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH),
                        srcMaterialField, DefaultField.RequireField.PRODUCT.getName().toLowerCase(Locale.ENGLISH));
                queryMD.setOql(oql);
                List<Long> values = new ArrayList<>(16);
                QFilter qFilter = new QFilter(srcMaterialField, "in", values);
                QFilter[] qFilters = queryMD.getqFilters();
                // The new parent filter goes at index 0 so the loop can find it as
                // getqFilters()[0] and refill its list in place on each level.
                QFilter[] newFilters = new QFilter[qFilters.length + 1];
                System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);
                newFilters[0] = qFilter;
                queryMD.setqFilters(newFilters);
                queryModules.add(queryMD);
            }
            // cll counts expansion levels, and the check below allows at most 99 queries per data
            // source before throwing. If no data source qualifies, the loop runs once with nothing
            // to query, ends, and still writes an empty link map.
            int cll = 0; // 低阶码
            Set<Long> parentIds = MRPUtil.setStringParseLong(mIds);
            Map<String, Set<String>> p2childs = new HashMap<>(16); // key:parent，value:child
            do {
                if (cll >= 99) {
                    throw new MRPBizException(Errors.getOverflowMaxLlc());
                }
                cll++;

                // The parents for this round are copied before parentIds is cleared, so parentIds
                // can collect the next level's new children.
                Set<Long> queryParentIds = new HashSet<>(parentIds);
                parentIds.clear();
                for (FetchDataQueryModule queryMD : queryModules) {
                    List<Long> values = (List<Long>) queryMD.getqFilters()[0].getValue();
                    //清空上一轮的查询值，重新赋值
                    values.clear();
                    values.addAll(queryParentIds);
                    // Grouping on material and product removes duplicate pairs, and
                    // try-with-resources closes the DataSet after each query.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null).groupBy(new String[]{DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH), DefaultField.RequireField.PRODUCT.getName().toLowerCase(Locale.ENGLISH)}).finish()) {
                        for (Row row : dataSet) {
                            Long child = MRPUtil.convert(row.get(DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)), 0L);
                            Long product = MRPUtil.convert(row.get(DefaultField.RequireField.PRODUCT.getName().toLowerCase(Locale.ENGLISH)), 0L);
                            // 没有相同的
                            if (child > 0 && mIds.add(child.toString())) {
                                parentIds.add(child);
                            }
                            // Links are recorded even when the child was already seen. For
                            // example, product 100 with children 200 and 300 gives
                            // {"100":["200","300"]}.
                            if (child > 0 && product > 0) {
                                Set<String> childs = p2childs.computeIfAbsent(product.toString(), k -> new HashSet<>(4));
                                childs.add(child.toString());
                            }
                        }
                    }
                }
                // 递归查询
            } while (!parentIds.isEmpty());

            // 缓存母件子件所有信息
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependRequireLLCRelationKey(ctx.getMRPContextId()), JSON.toJSONString(p2childs));

            // 缓存关联物料
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(mIds));

            // 缓存按预留依赖创建的数据源
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getIsDependRequireDataSourceKey(ctx.getMRPContextId()), JSON.toJSONString(ids));
        }
    }

    /**
     * Returns the display text for this step; the locale argument is not used.
     */
    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSelectBillRequireList();
    }
}
