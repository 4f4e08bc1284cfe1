/*
 * Builds the gross-demand source records of one MRP run: for each pairing of a material with
 * itself or with a BOM ancestor, it derives quantities by requirement type and saves them as
 * mrp_gdd_source_base objects. innerExecute drives the whole flow. It loads the gross-demand
 * definition, gathers the run's materials and their cached MRP detail rows, and walks BOM lines
 * upward into a map of child–parent pairs. It then appends records from forecast set-off reports,
 * top-level demand and supply totals and safety stocks, and saves them in batches. The fields
 * materialAndMaterialTypes, codeDemandsMap and codeSupplysMap are filled first and only read by
 * the later steps, so that order must hold.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.consts.GrossdemandConst;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * <p>
 * 控制节点-获取毛需求来源
 * </p>
 */
@SuppressWarnings("unused")
public class MRPMGetGrossdemandSource extends AbstractMRPStep {

    /**
     * Class-wide logger for the size and timing diagnostics that innerExecute writes at warn level
     * after each of its stages.
     */
    private static final Log logger = LogFactory.getLog(MRPMGetGrossdemandSource.class);
    /**
     * Step log recorder taken from the run context; a missing definition, or a definition entry
     * whose set-off setting cannot be loaded, is written into its entrydetailmsg and saved as a
     * failed step.
     */
    IMRPExecuteLogRecorder log = ctx.createLogRecorder();
    /**
     * Control-strategy codes compared against the ctrlstrategy column in getSafetyStocks to decide
     * which safety-stock rows of a material are kept.
     */
    public static final String GLOBALSHARED_CTRLSTRATEGY = "5";
    public static final String PRIVATE_CTRLSTRATEGY = "7";
    /**
     * Material-attribute key used in place of any attribute other than PURCHASEDPARTS, including a
     * missing one, when detail quantities are grouped in mapAddQTY.
     */
    public static final String NONPURCHASEDPARTS = "X";
    /**
     * Attribute value treated as purchased: such materials stay out of materialAndMaterialTypes,
     * so they never become parents in the BOM walk, and their quantities are skipped for
     * child–parent pairs in setGrossdemandSourceLists.
     */
    public static final String PURCHASEDPARTS = "10040";
    /**
     * Separator in composite string keys, such as setid&&type for set-off tools and name&&material
     * for report totals.
     */
    public static final String MATERIALTAG = "&&";
    public static final String CONFIGURATIONTAG = "##";
    /**
     * Top-level demand totals, keyed first by a MaterialInfo whose parent and BOM fields are zero,
     * then by requirement type (prefix_billtype), then by material attribute (PURCHASEDPARTS or
     * NONPURCHASEDPARTS).
     */
    Map<MaterialInfo, Map<String, Map<String, BigDecimal>>> codeDemandsMap =  new HashMap<>();
    /**
     * Supply totals with the same three-level shape as codeDemandsMap, filled from every detail
     * row that carries a supply bill type.
     */
    Map<MaterialInfo, Map<String, Map<String, BigDecimal>>> codeSupplysMap =  new HashMap<>();
    /**
     * Material id to attribute for materials not classed as PURCHASEDPARTS; a BOM parent missing
     * from this map is skipped in the upward walk, so the map must be filled before
     * getGrossdemandSourcemap runs.
     */
    Map<String,String> materialAndMaterialTypes = new HashMap<>(16);//<物料id,物料属性>
    /**
     * Ids of cached algorithm datasets that innerExecute releases through Algo.removeCacheDataSet
     * at the end of the run.
     */
    private Set<String> cacheDsIds = new HashSet<>(1);//缓存dataset的id
    /**
     * Largest number of objects passed to one SaveServiceHelper.save call; saveGrossdemandSource
     * splits the list into ceil(size / count) nearly equal batches.
     */
    private int count = 50000;
    /**
     * One static ORM instance creates every new mrp_gdd_source_base object.
     */
    private static ORM orm = ORM.create();
    
    public MRPMGetGrossdemandSource(IMRPEnvProvider ctx)
    {
        super(ctx);
    }

    /**
     * Returns the step description text from Tips; the locale argument is not consulted.
     */
    @Override
    public String getStepDesc(Locale locale)
    {
        return Tips.getGetGrossdemandSource();
    }
    
    /**
     * Composite value key of seven ids, where 0 stands for an absent part. Three shapes occur: a
     * plain material (parent fields and bomid zero), a child–parent pair (bomid zero), and a
     * visited-BOM marker (child fields zero, parent fields and bomid set). Equality covers all
     * seven fields, so the shapes only collide when every id matches.
     */
    private static class MaterialInfo
    {
       Long materialId;//物料
       Long configuredcode;//配置属性
       Long auxproperty;//辅助属性
       Long pmaterialId;//父项物料
       Long pconfiguredcode;//父项配置属性
       Long pauxproperty;//父项辅助属性
       /**
        * Set only for visited-BOM markers; it has no getter but takes part in equals and hashCode,
        * so two markers for the same parent under different BOMs stay distinct.
        */
       Long bomid;//BOM
       
       MaterialInfo(Long materialId,Long configuredcode,Long auxproperty,Long pmaterialId,Long pconfiguredcode,Long pauxproperty,Long bomid)
        {
            this.materialId = materialId;
            this.configuredcode = configuredcode;
            this.auxproperty = auxproperty;
            this.pmaterialId = pmaterialId;
            this.pconfiguredcode = pconfiguredcode;
            this.pauxproperty = pauxproperty;
            this.bomid = bomid;
        }

        public Long getMaterialId()
        {
            return materialId;
        }
        
        public Long getConfiguredcode()
        {
            return configuredcode;
        }

        public Long getAuxproperty()
        {
            return auxproperty;
        }

        public Long getPmaterialId()
        {
            return pmaterialId;
        }

        public Long getPconfiguredcode()
        {
            return pconfiguredcode;
        }

        public Long getPauxproperty()
        {
            return pauxproperty;
        }
        
        /**
         * Compares field by field with Objects.equals, so two null ids count as equal; it must
         * stay in step with hashCode because instances key HashMaps and HashSets throughout.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MaterialInfo materialInfo = (MaterialInfo)o;
            return Objects.equals(materialId, materialInfo.materialId) && Objects.equals(configuredcode, materialInfo.configuredcode) && Objects.equals(auxproperty, materialInfo.auxproperty) && Objects.equals(pmaterialId, materialInfo.pmaterialId) && Objects.equals(pconfiguredcode, materialInfo.pconfiguredcode) && Objects.equals(pauxproperty, materialInfo.pauxproperty) && Objects.equals(bomid, materialInfo.bomid);
        }

        /**
         * Hashes exactly the seven fields that equals compares.
         */
        @Override
        public int hashCode()
        {
            return Objects.hash(materialId, configuredcode, auxproperty, pmaterialId, pconfiguredcode, pauxproperty, bomid);
        }
       
    }

    /**
     * Returns early, after saving a failed step log, when no enabled definition exists for the
     * planning org. Otherwise grossdemandSourceList collects records from three sources in a fixed
     * order: forecast set-offs (only when set-off ids were found), detail-table demand and supply,
     * then safety stock. The list is saved once at the end, and dataAmount reports how many
     * records survived the blank-type filter.
     */
    @Override
    protected void innerExecute()
    {
        String planOrgid = ctx.getPlanOrgId();
        DynamicObject grossdemandDefine = getGrossdemandDefine(planOrgid);
        if(grossdemandDefine == null) {
            log.updateStepLog("entrydetailmsg", ResManager.loadKDString("获取毛需求来源失败，请维护毛需求定义。", "MRPMGetGrossdemandSource_0","mmc-mrp-mservice-controlnode", new Object[0]));
            log.saveStepLog(false);
            return;
        }
        DynamicObject caculatelog = ctx.getRunLog();
        // The run log's id tags every record through the caculatelog field, and its start date is
        // the reference moment for BOM line validity in the upward walk.
        String logid = caculatelog.getPkValue().toString();
        Date date = caculatelog.getDate("startdate");
        List<DynamicObject> grossdemandSourceList = new ArrayList<>();//毛需求来源
        //根据毛需求定义，获取所有的预测冲减信息
        //求出所有的规划方案的预测单id
        Long plangramid = Long.parseLong(ctx.getPlanId());
        //按规划方案过滤
        QFilter plangramQFilter = new QFilter("plangram", "=", plangramid);
        //按启用过滤
        QFilter enableQFilter = new QFilter("enable", "=", '1');
        //按状态过滤
        QFilter statusQFilter = new QFilter("status", "=", 'C');
        // Takes only the newest (createtime desc, limit 1) enabled and audited dispatch of the
        // plan scheme; its forecastids text lists forecast ids separated by commas.
        DynamicObjectCollection plandispatchs = QueryServiceHelper.query("mrp_plandispatch", "forecastids", new QFilter[] {plangramQFilter,enableQFilter,statusQFilter}, "createtime desc",1);
        Set<Long> setids = new HashSet<>();
        if (plandispatchs != null && plandispatchs.size() > 0) {
            //获取发放主表中的预测单id
            DynamicObject forecastidobj = plandispatchs.get(0);
            String forecastid = forecastidobj.getString("forecastids");
            Set<Long> forecastids = new HashSet<>();
            if (forecastid != null && forecastid.length() > 0) {
                // A token that is not a number, for example an empty one between two adjacent
                // commas, makes Long.parseLong throw and stops the step.
                String[] forecastidStr = forecastid.split(",");
                for(String id : forecastidStr) {
                    forecastids.add(Long.parseLong(id));
                }
            }
            // Loads the set-off tool headers for those forecasts and collects the setid of every
            // entry row; these ids are later matched by id against the set-off settings of the
            // definition in getFnreportSum.
            Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("mds_setofftool", "entryentity.setid",
                    new QFilter[] {new QFilter("id", "in", forecastids)});
            if (datas != null && datas.size() > 0) {
                for (DynamicObject dynamicObject : datas.values()) {
                    DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                    for(DynamicObject data : collection) {
                        //预测冲减id
                        setids.add(Long.valueOf(data.getDynamicObject("setid").getPkValue().toString()));
                    }
                }
            }
        }
        // Child–parent pair map: each key is a pair MaterialInfo and each value holds materialcode
        // and materialparentcode as strings. It is seeded with self pairs below and extended with
        // ancestors by getGrossdemandSourcemap.
        Map<MaterialInfo, Map<String, String>> grossdemandSourcemap = new HashMap<>();
        Long starttime = System.currentTimeMillis();
        // The material universe is the required materials plus every low-level-code layer of the
        // BOM data; ids are strings here and become Long below.
        Set<String> materialIds = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        List<Set<String>> llc = ctx.bomDatas().getLLC();
        for(Set<String> level : llc) {
            materialIds.addAll(level);
        }
        PlanModel planModel = ctx.getService(PlanModel.class);
        Set<String> orgs = planModel.getOrgs();
        // Must run before the detail loop and the BOM walk, because it fills
        // materialAndMaterialTypes with the non-purchased materials of every planning org.
        getMaterialAttr(materialIds, orgs);
        // materials collects only the Long ids seen in detail rows; it filters every later query,
        // so a material without a detail row is left out of the product model, PBOM, report and
        // safety-stock lookups.
        Set<Long> materials = new HashSet<>(materialIds.size());
        Map<Long, Map<String, Object>> materialMap = Maps.newHashMapWithExpectedSize(materialIds.size());
        Set<MaterialInfo> materialInfos = Sets.newHashSetWithExpectedSize(materialIds.size());
        for(String materialId : materialIds)
        {
            List<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails(ctx, String.valueOf(materialId));
            for (Map<String, Object> materialDetail : materialDetails)
            {
                String parentbomid = null;//父项bomid
                String material = null;//物料
                String materialattr = null;//物料属性
                MaterialInfo demandMaterialInfo = null;//需求物料
                MaterialInfo supplyMaterialInfo = null;//供应物料
                if (materialDetail.get("material") != null)
                {
                    material = materialDetail.get("material").toString();
                    Long matId = Long.parseLong(material);
                    materials.add(matId);
                    // A missing configured code or auxiliary value becomes 0 through
                    // MRPUtil.convert, so it still forms a usable key.
                    Long configuredcode = MRPUtil.convert(materialDetail.get("configuredcode"),0L);// 配置属性编码
                    Long supplyauxpty = MRPUtil.convert(materialDetail.get("supplyauxpty"),0L);// 供应辅助属性
                    //供应物料【物料,配置编码,供应辅助属性】
                    supplyMaterialInfo = new MaterialInfo(matId, configuredcode, supplyauxpty,0L,0L,0L,0L);
                    materialInfos.add(supplyMaterialInfo);
                    Long demandauxpty = MRPUtil.convert(materialDetail.get("demandauxpty"),0L);//需求辅助属性
                    //需求物料【物料,配置编码,需求辅助属性】
                    demandMaterialInfo = new MaterialInfo(matId, configuredcode, demandauxpty,0L,0L,0L,0L);
                    materialInfos.add(demandMaterialInfo);
                    //父项需求【物料,配置编码,需求辅助属性】
                    MaterialInfo materialdemPInfo = new MaterialInfo(matId, configuredcode, demandauxpty,matId,configuredcode, demandauxpty,0L);
                    putGrossdemandSourcemap(grossdemandSourcemap, materialdemPInfo);
                    //父项供应【物料,配置编码,供应辅助属性】
                    MaterialInfo materialsupPInfo = new MaterialInfo(matId, configuredcode, supplyauxpty,matId,configuredcode, supplyauxpty,0L);
                    putGrossdemandSourcemap(grossdemandSourcemap, materialsupPInfo);
                }
                if (materialDetail.get("bomid") != null)
                {
                    parentbomid = materialDetail.get("bomid").toString();
                }
                //外购件保留物料属性，其余记为非外购件
                if (materialDetail.get("materialattr") != null && PURCHASEDPARTS.equals(materialDetail.get("materialattr").toString()))
                {
                    materialattr = materialDetail.get("materialattr").toString();
                }
                else
                {
                    materialattr = NONPURCHASEDPARTS;
                }
                //保存物料和物料属性的映射关系
                if (materialDetail.get("material") != null && materialDetail.get("materialattr") != null && !PURCHASEDPARTS.equals(materialDetail.get("materialattr").toString()))
                {
                    materialAndMaterialTypes.put(materialDetail.get("material").toString(), materialDetail.get("materialattr").toString());
                }
                //是否为顶层需求
                if(parentbomid == null && materialDetail.get("demandbillf7") != null) {
                    String demandbilltype = materialDetail.get("demandbilltype") != null ? materialDetail.get("demandbilltype").toString() : " ";
                    BigDecimal demandqty = MRPUtil.toBigDecimal(materialDetail.get("demandqty"));
                    String mrpdemandtype = grossdemandDefine.getString("mrpdemandtype");
                    String demandStart = "";
                    if (StringUtils.isNotBlank(mrpdemandtype)) {
                        demandStart = grossdemandDefine.getString("mrpdemandtype") + '_';
                    }
                    String requirementtype = demandStart + demandbilltype;
                    mapAddQTY(requirementtype, demandqty, demandMaterialInfo, materialattr,codeDemandsMap);
                }
                // Every row with a supply bill type adds to codeSupplysMap, with no top-level
                // test. The prefix is supplysluggishtype when the adjust suggestion equals the
                // localized cancel-suggestion text and that type is set. Otherwise it is
                // mrpsupplytype when that is set, and otherwise there is none. Example: a matching
                // suggestion, sluggish type S and bill PO give S_PO.
                if (materialDetail.get("supplybilltype") != null) {
                    String supplybilltype = materialDetail.get("supplybilltype").toString();
                    BigDecimal supplyqty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
                    String adjustsuggest = materialDetail.get("adjustsuggest") != null ? materialDetail.get("adjustsuggest").toString() : " ";//调整说明
                    String mrpsupplytype = grossdemandDefine.getString("mrpsupplytype");
                    String supplysluggishtype = grossdemandDefine.getString("supplysluggishtype");
                    String demandStart = "";
                    if(ResManager.loadKDString("建议取消", "MRPMGetGrossdemandSource_1","mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustsuggest)
                            && StringUtils.isNotBlank(supplysluggishtype)) {
                        demandStart = supplysluggishtype + '_';
                    }
                    else if(StringUtils.isNotBlank(mrpsupplytype)) {
                        demandStart = mrpsupplytype + '_';
                    }
                    String requirementtype = demandStart + supplybilltype;
                    mapAddQTY(requirementtype, supplyqty,supplyMaterialInfo,materialattr,codeSupplysMap);
                }
            }
        }
        Long endtime = System.currentTimeMillis();
        logger.warn(String.format("mrprunner-GrossdemandSource-size,bom是外购件的数据materialAndMaterialTypes集合：%s", materialAndMaterialTypes.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-time,毛需求来源获取编码和父编码、bom关系时间: %s MS", endtime - starttime));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,编码和父编码相同的集合： %s ", grossdemandSourcemap.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,顶层物料需求数据的集合： %s ", codeDemandsMap.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,顶层物料供应数据数据的集合： %s ", codeSupplysMap.size()));
        // Enriches materialMap with product model and material group, then maps each material to
        // its product-family PBOM; the record builders read both.
        getMaterial(materials,grossdemandDefine,materialMap);
        Map<Long,Long> pbomMap = getPBOM(materials,grossdemandDefine);
        starttime = System.currentTimeMillis();
        // 根据顶层物料或非顶层物料获取获取编码和父编码对应的总集合
        getGrossdemandSourcemap(materialInfos,grossdemandSourcemap,date);
        endtime = System.currentTimeMillis();
        logger.warn(String.format("mrprunner-GrossdemandSource-time,毛需求来源获取编码和父编码关系时间: %s MS", endtime - starttime));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,编码和父编码的总集合： %s ", grossdemandSourcemap.size()));
        starttime = System.currentTimeMillis();
        // With no set-off ids there is nothing to match in mds_fnreport, so the forecast source is
        // skipped.
        if(setids.size() > 0) {
            //获取所有的预测冲减信息 关联父项编码在预测冲减中的记录
            getFnreportSum(grossdemandSourceList, grossdemandSourcemap, grossdemandDefine,
                setids, logid,materials,materialMap,pbomMap);
        }
        endtime = System.currentTimeMillis();
        logger.warn(String.format("mrprunner-GrossdemandSource-time,获取所有的预测冲减信息 关联父项编码在预测冲减中的记录时间: %s MS", endtime - starttime));
        // Next source: for each pair, the top-level supply and demand of the parent and the
        // top-level demand of the child, as collected from the detail rows.
        starttime = System.currentTimeMillis();
        //关联父项在需求单据编码里需求单据类型和在供应单据编码里的供应单据类型
        getCalcdetailSum(grossdemandSourceList,grossdemandDefine,grossdemandSourcemap,logid,materialMap,pbomMap);
        endtime = System.currentTimeMillis();
        logger.warn(String.format("mrprunner-GrossdemandSource-time,关联父项编码在MRP计算明细表中需求单据类型和供应单据类型时间: %s MS", endtime - starttime));
        starttime = System.currentTimeMillis();
        //关联所有需求安全库存的信息
        Map<Long,BigDecimal> safetystocks = getSafetyStocks(materials);
        getSafetyStockSum(grossdemandSourceList, grossdemandSourcemap,
            logid,safetystocks,materialMap,pbomMap,grossdemandDefine);
        endtime = System.currentTimeMillis();
        logger.warn(String.format("mrprunner-GrossdemandSource-time,关联父项编码在安全库存时间: %s MS", endtime - starttime));
        starttime = System.currentTimeMillis();
        // Removes records with a blank requirement type from the list in place before saving, so
        // the size logged and assigned to dataAmount afterwards is the saved count.
        saveGrossdemandSource(grossdemandSourceList);
        endtime = System.currentTimeMillis();
        logger.warn(String.format("mrprunner-GrossdemandSource-size,保存毛需求来源数量: %s ", grossdemandSourceList.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-time,保存所有毛需求来源的时间: %s MS", endtime - starttime));
        // Releases each cached algorithm dataset whose id was recorded in cacheDsIds.
        for (String cacheId : cacheDsIds) {
            Algo.removeCacheDataSet(cacheId);
        }
        dataAmount = grossdemandSourceList.size();
    }

    /**
     * For each org, reads enabled, audited material plans of the given masters whose attribute
     * differs from PURCHASEDPARTS, restricted by that org's base-data filter, and stores masterid
     * to attribute in materialAndMaterialTypes. A later org overwrites an earlier org's attribute
     * for the same master.
     */
    private void getMaterialAttr(Set<String> materialIds, Set<String> orgIds) {
        Set<Long> materialIdSets = Sets.newHashSetWithExpectedSize(materialIds.size());
        for (String materialId : materialIds)
        {
            materialIdSets.add(Long.valueOf(materialId));
        }
        for (String orgId : orgIds)
        {
            QFilter qFilterMater = new QFilter("masterid","in", materialIdSets);
            QFilter qFilterStatus = new QFilter("status","=","C");
            QFilter qFilterEnable = new QFilter("enable","=","1");
            QFilter materialAttrPur = new QFilter("materialattr","!=",PURCHASEDPARTS);
            QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", Long.valueOf(orgId));
            String runLogNum = ctx.getRunLogNumber();
            Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);
            QFilter[] filters = new QFilter[] {qFilterMater,qFilterStatus,qFilterEnable,materialAttrPur,basedataFilter};
            // Reads the run's snapshot version first; when the snapshot visitor returns no
            // dataset, the same filters run against the live table instead. getPBOM, getMaterial
            // and getFnreportSum follow the same two-path pattern.
            DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, "mpdm_materialplan","masterid,materialattr",  filters,null);
            if (ds != null) {
                while (ds.hasNext())
                {
                    Row row = ds.next();
                    String id = row.getString(0);
                    String materialAttr = row.getString(1);
                    materialAndMaterialTypes.put(id, materialAttr);
                    Long materialId = Long.valueOf(id);
                    materialIdSets.remove(materialId);
                }
                ds.close();
            } else {
                try (DataSet dataset = QueryServiceHelper.queryDataSet(MRPMGetGrossdemandSource.class.getName(), "mpdm_materialplan",
                        "masterid,materialattr", filters, null)) {
                    while (dataset.hasNext()) {
                        Row row = dataset.next();
                        String id = row.getString(0);
                        String materialAttr = row.getString(1);
                        materialAndMaterialTypes.put(id, materialAttr);
                        Long materialId = Long.valueOf(id);
                        materialIdSets.remove(materialId);
                    }
                }
            }
        }
    }

    /**
     * For each plain key, scans the BOM lines in which it is the child. A line counts only when
     * four tests pass: its coptype is not a CopTypeEnum value, and its entry configured code and
     * auxiliary property equal the key's. Both validity dates must be present with the run start
     * inside them. Its parent must also be in materialAndMaterialTypes. Each such parent gives a
     * pair and starts the recursive climb in getParentBoms, and bommaterialSet starts empty for
     * every key.
     */
    private void getGrossdemandSourcemap(Set<MaterialInfo> materialInfos,Map<MaterialInfo,Map<String,String>> grossdemandSourcemap, Date date)
    {
        Long timetemp = date.getTime();
        PlanModel planModel = ctx.getService(PlanModel.class);
        Set<String> orgs = planModel.getOrgs();
        for(MaterialInfo materialInfo:materialInfos)
        {
            Long mid = materialInfo.getMaterialId();
            Long configuredcode = materialInfo.getConfiguredcode();
            Long auxproperty = materialInfo.getAuxproperty();
            Set<MaterialInfo> bommaterialSet = new HashSet<>();
            // getCol yields, per child material id, the row indexes of the BOM lines in which it
            // appears as child; null means the material is never a child and so has no parents.
            List<Integer> allline = ctx.bomDatas().getCol(DefaultField.BOMField.CHILDMATERIAL.getName()).get(mid);
            if(allline != null) {
                for (Integer line : allline) {
                    if(isRemoveBomEntry(line))
                    {
                        continue;
                    }
                    Object configuredcodeObj = ctx.bomDatas().getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(), line);// 配置属性编码
                    Long entryConfiguredcode =  MRPUtil.convert(configuredcodeObj, 0L);
                    if(!configuredcode.equals(entryConfiguredcode)) {
                        continue;
                    }
                    Object auxpropertyObj = ctx.bomDatas().getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), line);// 辅助属性编码
                    Long entryAuxproperty =  MRPUtil.convert(auxpropertyObj, 0L);
                    if(!auxproperty.equals(entryAuxproperty)) {
                        continue;
                    }
                    //获取父项编码主表
                    Object parentMaterial = ctx.bomDatas().getValue(DefaultField.BOMField.MATERIAL.getName(), line);
                    //获取BOM
                    Object bomid = ctx.bomDatas().getValue(DefaultField.BOMField.BOMID.getName(), line);// Bom id
                    //获取子项编码生效时间
                    Object validdateObj = ctx.bomDatas().getValue(DefaultField.BOMField.CHILDVALIDDATE.getName(), line);
                    // Dates are compared as millisecond values against the run start; a missing
                    // bound makes the line ineffective because the test below requires both.
                    // Example: start 1000, valid 900 and invalid 1000 pass, since both bounds are
                    // inclusive.
                    Long validdate = validdateObj != null ? Long.parseLong(validdateObj.toString()) : 0L;
                    //获取子项编码失效时间
                    Object invaliddateObj = ctx.bomDatas().getValue(DefaultField.BOMField.CHILDINVALIDDATE.getName(), line);
                    Long invaliddate = invaliddateObj != null ? Long.parseLong(invaliddateObj.toString()) : 0L;
                    if(validdateObj != null && invaliddateObj != null && timetemp >= validdate && timetemp <= invaliddate) {
                        if(parentMaterial != null){
                            Long parentMaterialId = MRPUtil.convert(parentMaterial, 0L);
                            // A parent absent from materialAndMaterialTypes is treated as
                            // purchased and is neither recorded nor climbed.
                            if(materialAndMaterialTypes.get(parentMaterialId.toString()) == null)
                            {
                                logger.warn(String.format("mrprunner-GrossdemandSource-父bom外购件,物料：%s,父BOMID: %s是外购件", mid,parentMaterial));
                                continue;
                            }
                            Object pconfiguredcodeObj = ctx.bomDatas().getValue(DefaultField.BOMField.CONFIGUREDCODE.getName(), line);// 配置属性编码
                            Long pconfiguredcode =  MRPUtil.convert(pconfiguredcodeObj, 0L);
                            Object pauxpropertyObj = ctx.bomDatas().getValue(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), line);//辅助属性编码
                            Long pauxproperty =  MRPUtil.convert(pauxpropertyObj, 0L);
                            // Visited marker for this parent under this line's BOM; getParentBoms
                            // checks it so the same parent BOM is not entered again for this key.
                            MaterialInfo matinfo = new MaterialInfo(0L, 0L, 0L, parentMaterialId,
                                pconfiguredcode, pauxproperty,  MRPUtil.convert(bomid, 0L));
                            bommaterialSet.add(matinfo);
                            MaterialInfo mat = new MaterialInfo(mid, configuredcode, auxproperty,
                                parentMaterialId, pconfiguredcode,pauxproperty, 0L);
                            // A line whose parent equals the child adds no pair here, since the
                            // self pair already exists from innerExecute, but the climb still
                            // continues from it.
                            if(!parentMaterialId.equals(mid)) {
                                putGrossdemandSourcemap(grossdemandSourcemap, mat);
                                }
                            getParentBoms(grossdemandSourcemap, mat, bommaterialSet,
                                timetemp,orgs);
                        }
                    }
                }
            }
            if(bommaterialSet.size() > 0) {
                logger.warn(String.format("mrprunner-GrossdemandSource-bom,物料：%s,父物料和父bomid集合: %s ", mid,bommaterialSet));
            }
        }
    }
    
    /**
     * True when the line's coptype value, turned into a string, matches a CopTypeEnum constant;
     * such lines are left out of both the first step and the recursive climb.
     */
    private boolean isRemoveBomEntry(Integer line)
    {
        CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf((Object) ctx.bomDatas().getValue(DefaultField.BOMField.COPTYPE.getName(), line)));
        return copTypeEnum != null ? true : false;
    }
    
    /**
     * Climbs one level. It finds lines where the current pair's parent is the child and filters
     * them like the first step (coptype, configured code, auxiliary property, dates, non-purchased
     * parent). It then records each new ancestor as a pair with the original child and recurses
     * from it. The original child fields travel unchanged in every pair built here.
     */
    private void getParentBoms(Map<MaterialInfo,Map<String,String>> grossdemandSourcemap,
        MaterialInfo materialInfo,
        Set<MaterialInfo> bommaterialSet,Long timetemp, Set<String> orgs)
    {
        Long material = materialInfo.getPmaterialId();
        Long configuredcode = materialInfo.getPconfiguredcode();
        Long auxproperty = materialInfo.getPauxproperty();
        List<Integer> allline = ctx.bomDatas().getCol(DefaultField.BOMField.CHILDMATERIAL.getName()).get(material);
        if(allline != null) {
            for (Integer line : allline)
            {
                if(isRemoveBomEntry(line))
                {
                    continue;
                }
                Object bomid = ctx.bomDatas().getValue(DefaultField.BOMField.BOMID.getName(), line);// Bom id
                MaterialInfo matinfo = new MaterialInfo(0L, 0L, 0L, material,
                    configuredcode, auxproperty,  MRPUtil.convert(bomid, 0L));
                // Skips a line when the current material, with its configured code and auxiliary
                // property, is already marked under this line's bomid in bommaterialSet.
                if(bommaterialSet.contains(matinfo)) {
                    continue;
                }
                Object configuredcodeObj = ctx.bomDatas().getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(), line);// 配置属性编码
                Long entryConfiguredcode =  MRPUtil.convert(configuredcodeObj, 0L);
                if(!configuredcode.equals(entryConfiguredcode)) {
                    continue;
                }
                Object auxpropertyObj = ctx.bomDatas().getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), line);// 辅助属性编码
                Long entryAuxproperty =  MRPUtil.convert(auxpropertyObj, 0L);
                if(!auxproperty.equals(entryAuxproperty)) {
                    continue;
                }
                //获取子项编码生效时间
                Object validdateObj = ctx.bomDatas().getValue(DefaultField.BOMField.CHILDVALIDDATE.getName(), line);
                Long validdate = validdateObj != null ? Long.parseLong(validdateObj.toString()) : 0L;
                //获取子项编码失效时间
                Object invaliddateObj = ctx.bomDatas().getValue(DefaultField.BOMField.CHILDINVALIDDATE.getName(), line);
                Long invaliddate = invaliddateObj != null ? Long.parseLong(invaliddateObj.toString()) : 0L;
                if(validdateObj != null && invaliddateObj != null && timetemp >= validdate && timetemp <= invaliddate)
                {
                    //判断是否是外购件，如果外购件就跳过
                    Object parentMaterial = ctx.bomDatas().getValue(DefaultField.BOMField.MATERIAL.getName(), line);
                    // A missing parent skips only this test; such a line still adds a visited
                    // marker below, but no pair and no further climb.
                    if(parentMaterial != null && materialAndMaterialTypes.get(parentMaterial.toString()) == null)
                    {
                        logger.warn(String.format("mrprunner-GrossdemandSource-父bom外购件,物料：%s,父BOMID: %s是外购件", bomid, parentMaterial));
                        continue;
                    }
                    //获取父项编码主表
                    Long parentMaterialId = MRPUtil.convert(parentMaterial, 0L);
                    Object pconfiguredcodeObj = ctx.bomDatas().getValue(DefaultField.BOMField.CONFIGUREDCODE.getName(), line);// 配置属性编码
                    Long pconfiguredcode =  MRPUtil.convert(pconfiguredcodeObj, 0L);
                    //获取父项编码  辅助属性
                    Object pauxpropertyObj = ctx.bomDatas().getValue(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), line);//辅助属性 flexpropvalue
                    Long pauxproperty =  MRPUtil.convert(pauxpropertyObj, 0L);
                    MaterialInfo matInfo = new MaterialInfo(0L, 0L, 0L, parentMaterialId,
                        pconfiguredcode, pauxproperty,  MRPUtil.convert(bomid, 0L));
                    bommaterialSet.add(matInfo);
                    MaterialInfo mat = new MaterialInfo(materialInfo.getMaterialId(),
                        materialInfo.getConfiguredcode(), materialInfo.getAuxproperty(),
                        parentMaterialId, pconfiguredcode, pauxproperty, 0L);
                    // Unlike the first step, a parent equal to the original child is not excluded
                    // here.
                    if(parentMaterial != null) {
                        putGrossdemandSourcemap(grossdemandSourcemap, mat);
                        getParentBoms(grossdemandSourcemap, mat, bommaterialSet, timetemp, orgs);
                    }
                }
            }
        }
    }

    /**
     * Adds a key only once; an existing entry keeps its original value map. Codes are stored as
     * strings, and the record builders parse materialparentcode back to Long for their lookups.
     */
    private void putGrossdemandSourcemap(Map<MaterialInfo,Map<String,String>> grossdemandSourcemap,MaterialInfo materialInfo)
    {
        if (grossdemandSourcemap.get(materialInfo) == null) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("materialcode", materialInfo.getMaterialId().toString());
            map.put("materialparentcode", materialInfo.getPmaterialId().toString());
            grossdemandSourcemap.put(materialInfo, map);
        }
    }
    
    /**
     * For each pair whose parent has a total in safetystocks, appends one record with the parent's
     * whole total, under the requirement type named by the definition's safetystock field. A
     * parent shared by several children gives the same total to each of them.
     */
    private void getSafetyStockSum(List<DynamicObject> grossdemandSourceList,
        Map<MaterialInfo,Map<String,String>> grossdemandSourcemap,
        String logid,Map<Long,BigDecimal> safetystocks, Map<Long, Map<String, Object>> materialMap,Map<Long,Long> pbomMap,DynamicObject grossdemandDefine)
    {
         for(Map.Entry<MaterialInfo, Map<String, String>> entry : grossdemandSourcemap.entrySet())
         {
             Map<String,String> grossdemandSource = entry.getValue();
             String materialparentcode = grossdemandSource.get("materialparentcode");
             if(safetystocks.get(Long.parseLong(materialparentcode)) == null)
             {
                 continue;
             }
             //安全库存占用的毛需求单据类型取自毛需求定义
             String requirementtype = grossdemandDefine.getString("safetystock");
             BigDecimal qty = safetystocks.get(Long.parseLong(materialparentcode));
             setGrossdemandSourceList(grossdemandSourceList,
                 grossdemandSource,logid,requirementtype,qty,materialMap,pbomMap);
         }
    }

    /**
     * Sums, per material, the quantities of safety-stock rows effective today across all
     * requirement orgs. Within one material, a PRIVATE_CTRLSTRATEGY row removes entries kept
     * earlier under GLOBALSHARED_CTRLSTRATEGY. A GLOBALSHARED_CTRLSTRATEGY row is dropped when the
     * material already has entries. Example: G1 (global, 10), then P1 (private, 5), then P2
     * (private, 3) leaves P1 and P2, total 8.
     */
    private Map<Long, BigDecimal> getSafetyStocks(Set<Long> materials)
    {
        Map<Long, BigDecimal> materialQtys = new HashMap<>(1);//物料安全库存总和
        Map<Long,Map<Long,BigDecimal>> materialSafetyStocks = new HashMap<>(1);//安全库存物料对应的安全库存
        Map<Long,String> safetyStockctrlstrategys = new HashMap<>(16);//安全库存id对应的策略
        Set<String> requirorgs = ctx.getRequirorgs();
        for(String requirorg : requirorgs)
        {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mds_safetystock", Long.valueOf(requirorg));
            QFilter materialQFilter = new QFilter("material.id", "in", materials);
            QFilter enableQFilter = new QFilter("enable", "=", '1');
            QFilter statusQFilter = new QFilter("status", "=", 'C');
            QFilter saftytypeQFilter = new QFilter("saftytype", "!=", 'A');
            // Formatting today and parsing it back drops the time of day, so the filter compares
            // with midnight of the current day, not the run start; a row must satisfy effecttime ≤
            // that date ≤ loseeffecttime.
            SimpleDateFormat sdf  =new SimpleDateFormat("yyyy-MM-dd");
            String today = sdf.format(new Date());
            Date date = null;
            try
            {
                date = sdf.parse(today);
            }
            catch (ParseException e)
            {
                logger.error(e.getMessage(),e);
            }
            QFilter startdateQFilter = new QFilter("loseeffecttime", ">=", date);
            QFilter enddateQFilter = new QFilter("effecttime", "<=", date);
            try (
                DataSet dataset = QueryServiceHelper.queryDataSet(MRPMGetGrossdemandSource.class.getName(), "mds_safetystock",
                        "id,material.id,qty,ctrlstrategy", new QFilter[] { materialQFilter, enableQFilter, statusQFilter,startdateQFilter,
                                enddateQFilter, baseDataFilter,saftytypeQFilter},null)) {
                while (dataset.hasNext()) {
                    Row row = dataset.next();
                    Long materialid = row.getLong("material.id");
                    BigDecimal qty = row.getBigDecimal("qty");
                    Long safetyStockid = row.getLong("id");
                    Map<Long,BigDecimal> safetyStocks = new HashMap<>(1);
                    safetyStocks.put(safetyStockid, qty);
                    Map<Long,BigDecimal> safetyStock = materialSafetyStocks.get(materialid);
                    String ctrlstrategy = row.getString("ctrlstrategy");//数据集中策略
                    // The strategy of every row is remembered by safety-stock id, including rows
                    // skipped below, so later private rows can tell which kept entries were
                    // global.
                    safetyStockctrlstrategys.put(safetyStockid, ctrlstrategy);
                    if(safetyStock == null)
                    {
                        safetyStock = new HashMap<>(1);
                    }
                    else
                    {
                        if(PRIVATE_CTRLSTRATEGY.equals(ctrlstrategy))
                        {
                            Set<Long> safetyIds = safetyStock.keySet();
                            Iterator<Long> it = safetyIds.iterator();
                            while (it.hasNext())
                            {
                                Long safetyId = it.next();
                                String oldctrlstrategy = safetyStockctrlstrategys.get(safetyId);//map中策略
                                if(GLOBALSHARED_CTRLSTRATEGY.equals(oldctrlstrategy))
                                {
                                    it.remove();
                                }
                            }
                        }
                        else if(GLOBALSHARED_CTRLSTRATEGY.equals(ctrlstrategy))
                        {
                            continue;
                        }
                    }
                    safetyStock.putAll(safetyStocks);
                    materialSafetyStocks.put(materialid,safetyStock);
                }
            }
        }
        // Adds up the kept quantities of each material into materialQtys, the map the caller reads
        // by parent id.
        for(Map.Entry<Long,Map<Long,BigDecimal>> materialSafetyStock : materialSafetyStocks.entrySet())
        {
            Map<Long,BigDecimal> values = materialSafetyStock.getValue();
            Long materialId = materialSafetyStock.getKey();
            for (Map.Entry<Long,BigDecimal> value : values.entrySet())
            {
                BigDecimal sumQty = materialQtys.get(materialId);
                if(sumQty == null)
                {
                    materialQtys.put(materialId, value.getValue());
                }
                else
                {
                    materialQtys.put(materialId, sumQty.add(value.getValue()));
                }
            }
        }
        return materialQtys;
    }

    /**
     * Maps each product-family item to its PBOM id; when an item appears in several rows, the last
     * one read wins.
     */
    private Map<Long, Long> getPBOM(Set<Long> materials,DynamicObject grossdemandDefine)
    {
        Map<Long,Long> pbom = new HashMap<>(1);
        QFilter materialQFilter = new QFilter("materielitem.id", "in", materials);
        String runLogNum = ctx.getRunLogNumber();
        Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);
        QFilter[] filters = new QFilter[] {materialQFilter};
        String etStr = "mds_productfamily";
        String selectFields = "materielitem.id,materielpbom.id";
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr,selectFields,  filters,null);
        if (ds != null) {
            while (ds.hasNext())
            {
                Row row = ds.next();
                Long id = row.getLong("materielitem.id");
                Long materielpbom = row.getLong("materielpbom.id");
                pbom.put(id, materielpbom);
            }
            ds.close();
        } else {
            try (DataSet dataset = QueryServiceHelper.queryDataSet(MRPMGetGrossdemandSource.class.getName(), etStr,
                    selectFields, filters, null)) {
                while (dataset.hasNext()) {
                    Row row = dataset.next();
                    Long id = row.getLong("materielitem.id");
                    Long materielpbom = row.getLong("materielpbom.id");
                    pbom.put(id, materielpbom);
                }
            }
        }
        return pbom;
    }
    
    /**
     * 获取物料信息
     */
    private void getMaterial(Set<Long> materials, DynamicObject grossdemandDefine,Map<Long, Map<String, Object>> materialMap)
    {
        // Stores each material's offeringcode under productmodel in materialMap, creating the
        // inner map the first time an id is seen.
        QFilter materialQFilter = new QFilter("id", "in", materials);
        String runLogNum = ctx.getRunLogNumber();
        Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);
        QFilter[] filters = new QFilter[] {materialQFilter};
        DataSet ds = null;
        String etStr = "bd_material";
        String selectFields = "id,offeringcode";
        ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr,selectFields,  filters,null);
        if (ds != null) {
            while (ds.hasNext())
            {
                Row row = ds.next();
                Long id = row.getLong("id");
                Map<String, Object> material = materialMap.get(id);
                if(material == null)
                {
                    material = new HashMap<>(3);
                }
                Long offeringcode = row.getLong("offeringcode");
                material.put("productmodel", offeringcode);
                materialMap.put(id, material);
            }
            ds.close();
        } else {
        try (DataSet dataset = QueryServiceHelper.queryDataSet(MRPMGetGrossdemandSource.class.getName(), etStr,
                selectFields, filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long id = row.getLong("id");
                Map<String, Object> material = materialMap.get(id);
                if (material == null) {
                    material = new HashMap<>(3);
                }
                Long offeringcode = row.getLong("offeringcode");
                material.put("productmodel", offeringcode);
                materialMap.put(id, material);
            }
        }
    }
        
        // The grouping standard is the definition's codetype, or GrossdemandConst.MATERIAL_JBFLBZ
        // when none is set; only group rows of that standard are used.
        DynamicObject standard = grossdemandDefine.getDynamicObject("codetype");
        Long standardId = 0L;
        if(standard == null) {
            standardId = GrossdemandConst.MATERIAL_JBFLBZ;
        }
        else {
            standardId = grossdemandDefine.getDynamicObject("codetype").getLong("id");
        }
        materialQFilter = new QFilter("material.id", "in", materials);
        QFilter[] materialfilters = new QFilter[] {materialQFilter};
        DataSet groupDetailDs = null;
        String detailetStr = "bd_materialgroupdetail";
        String detailselectFields = "material.id,standard.id,group.id";
        groupDetailDs = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, detailetStr,detailselectFields,  materialfilters,null);
        if (groupDetailDs != null) {
            while (groupDetailDs.hasNext())
            {
                Row row = groupDetailDs.next();
                Long id = row.getLong("material.id");
                Map<String, Object> material = materialMap.get(id);
                Long standardid = row.getLong("standard.id");
                if(standardId.equals(standardid))
                {
                    // Only materials already present from the first query receive a materialgroup;
                    // with several groups under the same standard, the last row read wins.
                    if(material == null) {
                        continue;
                    }
                    Long groupid = row.getLong("group.id");
                    material.put("materialgroup", groupid);
                    materialMap.put(id, material);
                }
            }
            groupDetailDs.close();
        } else {
            try (DataSet dataset = QueryServiceHelper.queryDataSet(MRPMGetGrossdemandSource.class.getName(),
                    detailetStr, detailselectFields, materialfilters, null)) {
                while (dataset.hasNext()) {
                    Row row = dataset.next();
                    Long id = row.getLong("material.id");
                    Map<String, Object> material = materialMap.get(id);
                    Long standardid = row.getLong("standard.id");
                    if (standardId.equals(standardid)) {
                        if (material == null) {
                            continue;
                        }
                        Long groupid = row.getLong("group.id");
                        material.put("materialgroup", groupid);
                        materialMap.put(id, material);
                    }
                }
            }
        }
    }
    
    /**
     * Filters out blank requirement types, then saves in batches. Example: 120001 records with
     * count 50000 give averageNum 3 and batches of 40001, 40000 and 40000.
     */
    private void saveGrossdemandSource(List<DynamicObject> grossdemandSourceList) {
        if (grossdemandSourceList != null && grossdemandSourceList.size() > 0) {
            Iterator<DynamicObject> it = grossdemandSourceList.iterator();
            while (it.hasNext()) {
                DynamicObject grossdemandSource = it.next();
                String requirementtype = grossdemandSource.getString("requirementtype");
                if(StringUtils.isBlank(requirementtype)) {
                    it.remove();
                }
            }
            if (grossdemandSourceList.isEmpty()) {
                return;
            }
            // Ceiling division: averageNum is the fewest batches that hold at most count records
            // each, and it is at least 1 because the list is not empty here.
            int averageNum = (grossdemandSourceList.size())%count == 0 ? grossdemandSourceList.size()/count : grossdemandSourceList.size()/count + 1;
            List<List<DynamicObject>> averagelist = averageAssign(grossdemandSourceList, averageNum);
            for(List<DynamicObject> list :averagelist) {
                DynamicObject[] dynamicObjectarr = list.toArray(new DynamicObject[list.size()]);
                SaveServiceHelper.save(dynamicObjectarr);
            }
        }
    }

    /**
     * First aggregates the mds_fnreport rows of the given set-off ids, limited to rows whose
     * material or source material is in the run. They go into four totals keyed by set-off
     * name&&material: forecast (a), unsent orders (b), sent orders (c) and remaining (d). Then,
     * for every set-off id and pair, it looks up the parent's total of each type and appends a
     * record.
     */
    private void getFnreportSum(List<DynamicObject> grossdemandSourceList,
        Map<MaterialInfo,Map<String,String>> grossdemandSourcemap, DynamicObject grossdemandDefine,
        Set<Long> setids, String logid,Set<Long> materials,
        Map<Long, Map<String, Object>> materialMap,Map<Long,Long> pbomMap) {
        QFilter setidsQFilter = new QFilter("setid", "in", setids);
        QFilter materialQFilter = new QFilter("materialid", "in", materials);
        materialQFilter.or(new QFilter("srcmaterialid", "in", materials));
        // Set-off tools from the definition, keyed by setoffsetting id&&type letter; a report row
        // contributes to a type only when its setid equals such an id.
        Map<String,Map<String,Object>> setofftools = getSetOffTools(grossdemandDefine);
        // Shared across all rows: blocks a second forecast or remaining amount for the same setid,
        // material and forecast date.
        Set<String> duplicateRemoval = new HashSet<>();
        Map<String,BigDecimal> foreCostNumberMap = new HashMap<>(1);
        Map<String,BigDecimal> nosendOrderMap = new HashMap<>(1);
        Map<String,BigDecimal> sendOrderMap = new HashMap<>(1);
        Map<String,BigDecimal> remainNumberMap = new HashMap<>(1);
        String runLogNum = ctx.getRunLogNumber();
        Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);
        QFilter[] filters = new QFilter[] {setidsQFilter,materialQFilter};
        DataSet ds = null;
        String etStr = "mds_fnreport";
        String selectFields = "setid,materialid,srcmaterialid,qty,fordate,forecastqty,setoffqty,salremainqty,sendgoodsdate,hwremainqty";
        ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr,selectFields,  filters,null);
        if (ds != null) {
            while (ds.hasNext())
            {
                Row row = ds.next();
                setFnreportMap(row, materials, foreCostNumberMap, nosendOrderMap, 
                    sendOrderMap, remainNumberMap, setofftools, duplicateRemoval);
            }
            ds.close();
        } else {
        try (DataSet dataset = QueryServiceHelper.queryDataSet(MRPMGetGrossdemandSource.class.getName(), etStr,
                selectFields, filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                setFnreportMap(row, materials, foreCostNumberMap, nosendOrderMap, sendOrderMap, remainNumberMap,
                        setofftools, duplicateRemoval);
            }
        }
    }
        logger.warn(String.format("mrprunner-GrossdemandSource-size,预测数量map: %s ", foreCostNumberMap.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,未发货订单map: %s ", nosendOrderMap.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,发货订单map: %s ", sendOrderMap.size()));
        logger.warn(String.format("mrprunner-GrossdemandSource-size,预测剩余数量map: %s ", remainNumberMap.size()));
        // After a set-off id is processed, name plus type letter is marked here, so a later
        // set-off id whose tool for that letter has the same name adds nothing for it. Marking
        // after the inner loop lets every pair of the current id through; which id goes first
        // follows the set's iteration order.
        Set<String> duplicateRemovalSetofftoolsName = new HashSet<>();//检查是否大于1个a、b、c、d类型
        //处理毛需求结果
        for (Long setid : setids) {
            //循环关联父项编码
            for(Map.Entry<MaterialInfo, Map<String, String>> entry : grossdemandSourcemap.entrySet())
            {
                Map<String,String> grossdemandSource = entry.getValue();
                String materialparentcode = grossdemandSource.get("materialparentcode");
                setidMaterialparentcode(grossdemandSourceList,
                    grossdemandSource, logid, duplicateRemovalSetofftoolsName,
                    setofftools, setid, "a", materialparentcode, foreCostNumberMap,
                    materialMap,pbomMap);
                setidMaterialparentcode(grossdemandSourceList,
                    grossdemandSource, logid, duplicateRemovalSetofftoolsName,
                    setofftools, setid, "b", materialparentcode, nosendOrderMap,
                    materialMap,pbomMap);
                setidMaterialparentcode(grossdemandSourceList,
                    grossdemandSource, logid, duplicateRemovalSetofftoolsName, 
                    setofftools, setid, "c", materialparentcode, sendOrderMap,
                    materialMap,pbomMap);
                setidMaterialparentcode(grossdemandSourceList,
                    grossdemandSource, logid, duplicateRemovalSetofftoolsName, 
                    setofftools, setid, "d", materialparentcode, remainNumberMap,
                    materialMap,pbomMap);
            }
            //限制为一个a
            setduplicateRemovalSetofftoolsName(duplicateRemovalSetofftoolsName, setofftools, setid, "a");
            //限制为一个b
            setduplicateRemovalSetofftoolsName(duplicateRemovalSetofftoolsName, setofftools, setid, "b");
            //限制为一个c
            setduplicateRemovalSetofftoolsName(duplicateRemovalSetofftoolsName, setofftools, setid, "c");
            //限制为一个d
            setduplicateRemovalSetofftoolsName(duplicateRemovalSetofftoolsName, setofftools, setid, "d");
        }
    }

    /**
     * Routes one report row into the four totals. Forecast (a) and remaining (d) are keyed by
     * materialid and counted only for the first row of a setid, material and fordate. Unsent (b,
     * no sendgoodsdate) and sent (c, with sendgoodsdate) are keyed by srcmaterialid and add
     * salremainqty plus setoffqty. They count only when forecastqty is non-zero or salremainqty is
     * at least qty.
     */
    private void setFnreportMap(Row row, Set<Long> materials, Map<String, BigDecimal> foreCostNumberMap,
        Map<String, BigDecimal> nosendOrderMap, Map<String, BigDecimal> sendOrderMap,
        Map<String, BigDecimal> remainNumberMap, Map<String, Map<String, Object>> setofftools,
        Set<String> duplicateRemoval)
    {
        Long setid = row.getLong("setid");
        Long materialid = row.getLong("materialid");
        BigDecimal forecastqty = row.getBigDecimal("forecastqty");
        Date fordate = row.getDate("fordate");
        BigDecimal setoffqty = row.getBigDecimal("setoffqty");
        BigDecimal salremainqty = row.getBigDecimal("salremainqty");
        Date sendgoodsdate = row.getDate("sendgoodsdate");
        BigDecimal hwremainqty = row.getBigDecimal("hwremainqty");
        Long srcmaterialid = row.getLong("srcmaterialid");
        BigDecimal qty = row.getBigDecimal("qty");
        //同一物料（明细的物料列） 在同一天多次出现只取一次值（预测数量）
        String duplicateRemovalkey = setid + MATERIALTAG + materialid + fordate.toString();
        // add returns false for a key seen before, so this test both checks and records the row;
        // duplicate rows still reach the b and c checks below.
        if(materials.contains(materialid) && duplicateRemoval.add(duplicateRemovalkey)) {
            if(setofftools.get(setid + MATERIALTAG + "a") != null) {
                String mapKey = setofftools.get(setid + MATERIALTAG + "a").get("setoffsettingname")
                    + MATERIALTAG + materialid;
                mapAddQTY(foreCostNumberMap, mapKey, forecastqty);
            }
            if(setofftools.get(setid + MATERIALTAG + "d") != null) {
                String mapKey = setofftools.get(setid + MATERIALTAG + "d").get("setoffsettingname")
                    + MATERIALTAG + materialid;
                mapAddQTY(remainNumberMap, mapKey, hwremainqty);
            }
        }
        // Example: salremainqty 30, setoffqty 20, forecastqty 0 and qty 30 pass because 30 ≥ 30,
        // adding 50 to the unsent total of the source material.
        if (setofftools.get(setid + MATERIALTAG + "b") != null
            && sendgoodsdate == null
            && materials.contains(srcmaterialid)
            && (forecastqty.compareTo(BigDecimal.ZERO) != 0 || salremainqty.compareTo(qty) >= 0))
        {
            String mapKey = setofftools.get(setid + MATERIALTAG + "b").get("setoffsettingname")
                + MATERIALTAG + srcmaterialid;
            mapAddQTY(nosendOrderMap, mapKey, salremainqty.add(setoffqty));
        }
        if (setofftools.get(setid + MATERIALTAG + "c") != null && sendgoodsdate != null
            && materials.contains(srcmaterialid)
            && (forecastqty.compareTo(BigDecimal.ZERO) != 0 || salremainqty.compareTo(qty) >= 0))
        {
            String mapKey = setofftools.get(setid + MATERIALTAG + "c").get("setoffsettingname")
                + MATERIALTAG + srcmaterialid;
            mapAddQTY(sendOrderMap, mapKey, salremainqty.add(setoffqty));
        }
    }
    
    /**
     * Appends one record for the pair when this set-off id has a tool of the given type whose name
     * and type are not yet marked. The amount is the total stored under name&&parent code, so a
     * child receives its parent's report total. A missing total yields no record in
     * setGrossdemandSourceList.
     */
    private void setidMaterialparentcode(List<DynamicObject> grossdemandSourceList,
        Map<String, String> grossdemandSource,
        String logid, Set<String> duplicateRemovalSetofftoolsName,
        Map<String, Map<String, Object>> setofftools, Long setid, String type,
        String materialparentcode, Map<String, BigDecimal> map,
        Map<Long, Map<String, Object>> materialMap,
        Map<Long,Long> pbomMap) {
        //限制为一个毛需求定义中相同的预测类型
        if (!getduplicateRemovalSetofftoolsName(duplicateRemovalSetofftoolsName,
            setofftools, setid, type))
        {
            String requirementtype = null;
            if (setofftools.get(setid + MATERIALTAG + type) != null)
            {
                requirementtype = setofftools.get(setid + MATERIALTAG + type).get("setoffsettingname").toString();
            }
            if (requirementtype != null)
            {
                String mapKey = requirementtype + MATERIALTAG
                    + materialparentcode;
                BigDecimal qty = map.get(mapKey);
                setGrossdemandSourceList(grossdemandSourceList, grossdemandSource, logid, requirementtype, qty,materialMap,pbomMap);
            }
        }
    }

    /**
     * Builds a record from the string codes of the pair map. Product model and material group come
     * from the parent's materialMap entry, and pbom from the parent's product family. A null type
     * or amount, or an amount that strips to 0, adds nothing.
     */
    private void setGrossdemandSourceList(List<DynamicObject> grossdemandSourceList,
        Map<String, String> grossdemandSourcecode, String logid, String requirementtype, BigDecimal qty,
        Map<Long, Map<String, Object>> materialMap,Map<Long,Long> pbomMap) {
        if (requirementtype == null || qty == null) {
            return;
        }
        // The amount is saved as a plain string without trailing zeros, for example 12.500 becomes
        // 12.5.
        String qtys = qty.stripTrailingZeros().toPlainString();
        if ("0".equals(qtys))
        {
            logger.warn(String.format("mrprunner-GrossdemandSource,物料 %s 数量为0", grossdemandSourcecode.get("materialcode") + requirementtype));
            return;
        }
        DynamicObject grossdemandSource = getNewDynamicObject("mrp_gdd_source_base");
        grossdemandSource.set("caculatelog", logid);
        grossdemandSource.set("materialcode", grossdemandSourcecode.get("materialcode"));
        grossdemandSource.set("materialparentcode", grossdemandSourcecode.get("materialparentcode"));
        grossdemandSource.set("requirementtype", requirementtype);
        grossdemandSource.set("qty", qtys);
        // materialMap and pbomMap are keyed by Long while pair codes are strings, hence the parse
        // of materialparentcode.
        if(materialMap.get(Long.parseLong(grossdemandSourcecode.get("materialparentcode"))) != null) {
            Map<String,Object> material = materialMap.get(Long.parseLong(grossdemandSourcecode.get("materialparentcode")));
            grossdemandSource.set("productmodel", material.get("productmodel"));
            grossdemandSource.set("materialgroup", material.get("materialgroup"));
        }
        grossdemandSource.set("pbom", pbomMap.get(Long.parseLong(grossdemandSourcecode.get("materialparentcode"))));
        grossdemandSourceList.add(grossdemandSource);
    }
    
    /**
     * Read side of the per-name guard: true when this id's tool for the type exists and its name
     * plus type letter is already marked. It is false when no tool is configured, in which case
     * the caller finds no requirement type anyway.
     */
    private boolean getduplicateRemovalSetofftoolsName(Set<String> duplicateRemovalSetofftoolsName,
        Map<String, Map<String, Object>> setofftools, Long setid, String type)
    {
        String setofftoolskey = setid + MATERIALTAG + type;
        Map<String, Object> setofftool = setofftools.get(setofftoolskey);
        if(setofftool != null) {
            String setoffname = setofftool.get("setoffsettingname").toString();
            String duplicateRemovalSetofftoolsNameKey = setoffname + type;
            if(duplicateRemovalSetofftoolsName.contains(duplicateRemovalSetofftoolsNameKey)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Write side of the guard, called once per set-off id and type after all pairs are handled; it
     * does nothing without a tool for that id and type.
     */
    private void setduplicateRemovalSetofftoolsName(Set<String> duplicateRemovalSetofftoolsName,
        Map<String, Map<String, Object>> setofftools, Long setid, String type)
    {
        if(setofftools == null) {
            return;
        }
        String setofftoolskey = setid + MATERIALTAG + type;
        Map<String, Object> setofftool = setofftools.get(setofftoolskey);
        if(setofftool != null) {
            String setoffname = setofftool.get("setoffsettingname").toString();
            String duplicateRemovalSetofftoolsNameKey = setoffname + type;
            duplicateRemovalSetofftoolsName.add(duplicateRemovalSetofftoolsNameKey);
        }
    }
    
    /**
     * Turns each definition entry into a map of setoffsetting id, type and name keyed by id&&type,
     * and a second entry with the same id and type replaces the first. An entry whose set-off
     * setting cannot be loaded is appended to an accumulating step-log message, and the step log
     * is saved as failed while processing continues. A null definition returns null.
     */
    @SuppressWarnings("unchecked")
    private Map<String,Map<String,Object>> getSetOffTools(DynamicObject grossdemandDefine)
    {
        if (grossdemandDefine != null)
        {
            Map<String,Map<String,Object>> setofftools = new HashMap<>();
            StringBuilder info = new StringBuilder();
            DynamicObjectCollection gdmdefineentrys = grossdemandDefine.getDynamicObjectCollection("gdmdefineentry");
            for(DynamicObject gdmdefineentry: gdmdefineentrys)
            {
                Long setoffsetting = gdmdefineentry.getLong("setoffsetting");
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_setoffsetting", "id,name,number", new QFilter[] {new QFilter("id", "=", setoffsetting)});
                if (datas == null || datas.length == 0) {
                    info.append(String.format(ResManager.loadKDString("毛需求定义分录预测冲减定义id为%s数据不存在，不处理这条分录数据;", "MRPMGetGrossdemandSource_2","mmc-mrp-mservice-controlnode", new Object[0]),setoffsetting));
                    log.updateStepLog("entrydetailmsg", info);
                    log.saveStepLog(false);
                } else {
                    String setofftype = gdmdefineentry.getString("setofftype");
                    String setoffname = gdmdefineentry.getString("setoffname");
                    Map<String,Object> gdmdefineentryMap = new HashMap<>();
                    gdmdefineentryMap.put("setoffsetting", setoffsetting);
                    gdmdefineentryMap.put("setofftype", setofftype);
                    gdmdefineentryMap.put("setoffsettingname", setoffname);
                    setofftools.put(setoffsetting + MATERIALTAG +  setofftype, gdmdefineentryMap);
                }
            }
            return setofftools;
        }
        return null;
    }
    
    /**
     * 获取正确的毛需求定义
     */
    @SuppressWarnings("unchecked")
    private DynamicObject getGrossdemandDefine(String planOrgid)
    {
        // Loads enabled definitions created by the planning org, with the fields the later steps
        // read; when several match, the first returned is used, and null means none.
        QFilter createorgQFilter =new QFilter("createorg", "=", Long.valueOf(planOrgid));
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        DynamicObject[] grossdemandDefines = BusinessDataServiceHelper.load("mrp_grossdemand_define", "createorg,number,name,mrpdemandtype,codetype,gdmdefineentry,gdmdefineentry.setoffsetting,gdmdefineentry.setofftype,gdmdefineentry.setoffname,mrpsupplytype,supplysluggishtype,safetystock", new QFilter[] {createorgQFilter,enableQFilter});
        DynamicObject grossdemandDefine = null;
        if(grossdemandDefines != null && grossdemandDefines.length > 0) {
            grossdemandDefine = grossdemandDefines[0];
        }
        return grossdemandDefine;
    }

    /**
     * For each pair, adds records from three sources: the parent's top-level supply, the parent's
     * top-level demand and the child's top-level demand. For a self pair, the parent's demand is
     * skipped because it is the same lookup as the child's demand and would count twice. Every
     * record still names the pair's child and parent.
     */
    private void getCalcdetailSum(List<DynamicObject> grossdemandSourceList,
        DynamicObject grossdemandDefine, Map<MaterialInfo,Map<String,String>> grossdemandSourcemap, String logid,
        Map<Long, Map<String, Object>> materialMap,Map<Long,Long> pbomMap) {
        //处理MRP计算明细表数据-顶层物料需求-遍历
        for(Map.Entry<MaterialInfo, Map<String, String>> entry : grossdemandSourcemap.entrySet())
        {
            Map<String,String> grossdemandSource = entry.getValue();
            MaterialInfo materialInfo = entry.getKey();
            // supmat and demmat reduce the pair to plain keys for the parent and the child,
            // matching how codeSupplysMap and codeDemandsMap were keyed in innerExecute.
            MaterialInfo supmat = new MaterialInfo(materialInfo.getPmaterialId(), materialInfo.getPconfiguredcode(),
                materialInfo.getPauxproperty(), 0L, 0L,0L,0L);
            MaterialInfo demmat = new MaterialInfo(materialInfo.getMaterialId(), materialInfo.getConfiguredcode(),
                materialInfo.getAuxproperty(), 0L, 0L,0L,0L);
            //顶层物料供应
            if(codeSupplysMap.get(supmat) != null) {
                //上游供应
                Map<String, Map<String, BigDecimal>> supplymap = codeSupplysMap.get(supmat);
                setGrossdemandSourceLists(grossdemandSourceList, logid, grossdemandSource, supplymap,materialMap,pbomMap,materialInfo);
            }
            //顶层物料需求
            if(!supmat.equals(demmat) && codeDemandsMap.get(supmat) != null) {
                Map<String, Map<String, BigDecimal>> demandMap = codeDemandsMap.get(supmat);
                setGrossdemandSourceLists(grossdemandSourceList, logid, grossdemandSource, demandMap,materialMap,pbomMap,materialInfo);
            }
            //下游物料需求
            if(codeDemandsMap.get(demmat) != null) {
                Map<String, Map<String, BigDecimal>> demandMap = codeDemandsMap.get(demmat);
                setGrossdemandSourceLists(grossdemandSourceList, logid, grossdemandSource, demandMap,materialMap,pbomMap,materialInfo);
            }
        }
    }
    
    /**
     * For a self pair, adds the amounts of all attributes of a requirement type into one record.
     * For any other pair, it writes one record per attribute except PURCHASEDPARTS. Example:
     * attributes NONPURCHASEDPARTS 5 and PURCHASEDPARTS 3 give one record of 8 for a self pair,
     * and one record of 5 for a child–parent pair.
     */
    private void setGrossdemandSourceLists(List<DynamicObject> grossdemandSourceList, String logid,
        Map<String, String> grossdemandSourcecode, Map<String, Map<String, BigDecimal>> map,
        Map<Long, Map<String, Object>> materialMap, Map<Long,Long> pbomMap, MaterialInfo materialInfo)
    {
        if (map != null && map.size() > 0)
        {
            for (Map.Entry<String, Map<String, BigDecimal>> entry : map.entrySet())
            {
                BigDecimal sumqty = BigDecimal.ZERO;
                String requirementtype = entry.getKey();
                for (Map.Entry<String, BigDecimal> attrQtyEntry : entry.getValue().entrySet())
                {
                    BigDecimal qty = attrQtyEntry.getValue();
                    String qtys = qty.stripTrailingZeros().toPlainString();
                    if (qtys == null || "0".equals(qtys))
                    {
                        logger.warn(String.format("mrprunner-GrossdemandSource,物料 %s 数量为0", grossdemandSourcecode.get("materialcode")
                            + requirementtype));
                        continue;
                    }
                    String materialAttr = attrQtyEntry.getKey();
                    if (grossdemandSourcecode.get("materialcode").equals(grossdemandSourcecode.get("materialparentcode")))
                    {
                        sumqty = sumqty.add(qty);
                    }
                    else
                    {
                        //外购件不保存
                        if (PURCHASEDPARTS.equals(materialAttr))
                        {
                            continue;
                        }
                        //非外购件保存
                        DynamicObject grossdemandSource = setGrossdemandSource(logid,
                            grossdemandSourcecode, requirementtype, qtys,
                            pbomMap, materialMap, materialInfo);
                        grossdemandSourceList.add(grossdemandSource);
                    }
                }
                // For child–parent pairs sumqty is still zero here, so this path only logs and
                // moves on to the next requirement type.
                String qtys = sumqty.stripTrailingZeros().toPlainString();
                if (qtys == null || "0".equals(qtys))
                {
                    logger.warn(String.format("mrprunner-GrossdemandSource,物料 %s 数量为0", grossdemandSourcecode.get("materialcode")
                        + requirementtype));
                    continue;
                }
                DynamicObject grossdemandSource = setGrossdemandSource(logid,
                    grossdemandSourcecode, requirementtype, qtys,
                    pbomMap, materialMap, materialInfo);
                grossdemandSourceList.add(grossdemandSource);
                
            }
        }
    }

    /**
     * Fills a record from the pair key itself, so the configured code and auxiliary values of both
     * sides are stored, unlike in setGrossdemandSourceList. Product model and material group come
     * from the child's materialMap entry, and pbom from the parent's.
     */
    private DynamicObject setGrossdemandSource(String logid, Map<String, String> grossdemandSourcecode,
        String requirementtype, String qtys,Map<Long,Long> pbomMap,Map<Long, Map<String, Object>> materialMap,
        MaterialInfo materialInfo)
    {
        DynamicObject grossdemandSource = getNewDynamicObject("mrp_gdd_source_base");
        Long configuredcode = materialInfo.getConfiguredcode();
        Long pconfiguredcode = materialInfo.getPconfiguredcode();
        Long material = materialInfo.getMaterialId();
        Long pmaterial = materialInfo.getPmaterialId();
        Long auxproperty = materialInfo.getAuxproperty();
        Long pauxproperty = materialInfo.getPauxproperty();
        grossdemandSource.set("caculatelog", logid);
        grossdemandSource.set("materialcode", material);
        grossdemandSource.set("configuredcode", configuredcode);
        grossdemandSource.set("auxproperty", auxproperty);
        grossdemandSource.set("materialparentcode", pmaterial);
        grossdemandSource.set("pconfiguredcode", pconfiguredcode);
        grossdemandSource.set("pauxproperty", pauxproperty);
        grossdemandSource.set("requirementtype", requirementtype);
        grossdemandSource.set("qty", qtys);
        if(materialMap.get(material) != null) {
            Map<String,Object> map = materialMap.get(material);
            grossdemandSource.set("productmodel", map.get("productmodel"));
            grossdemandSource.set("materialgroup", map.get("materialgroup"));
        }
        grossdemandSource.set("pbom", pbomMap.get(Long.parseLong(grossdemandSourcecode.get("materialparentcode"))));
        return grossdemandSource;
    }

    /**
     * Adds qty into codeMap[materialInfo][requirementtype][materialattr], creating the inner maps
     * on first use. Example: two rows for the same key, type D_SO and attribute NONPURCHASEDPARTS
     * with 4 and 6 leave 10.
     */
    private void mapAddQTY(String requirementtype, BigDecimal qty,MaterialInfo materialInfo,String materialattr,
        Map<MaterialInfo,Map<String, Map<String, BigDecimal>>> codeMap)
    {
        Map<String, Map<String, BigDecimal>> map = codeMap.get(materialInfo);
        if(map == null) {
            map = Maps.newHashMapWithExpectedSize(100);
        }
        Map<String, BigDecimal> demandbillMap = map.get(requirementtype);
        if(demandbillMap == null) {
            demandbillMap = Maps.newHashMapWithExpectedSize(2);
        }
        BigDecimal sumQty = demandbillMap.get(materialattr);
        if(sumQty==null){
            sumQty = BigDecimal.ZERO;
        }
        demandbillMap.put(materialattr, sumQty.add(qty));
        map.put(requirementtype, demandbillMap);
        codeMap.put(materialInfo, map);
    }

    //计算毛需求来源——预测数量
    private void mapAddQTY(Map<String, BigDecimal> map, String requirementtype,
        BigDecimal qty)
    {
        // Running total per string key: the first amount is stored as given and later ones are
        // added to it.
        if (map.get(requirementtype) == null)
        {
            map.put(requirementtype, qty);
        }
        else
        {
            map.put(requirementtype, map.get(requirementtype).add(qty));
        }
    }

    /**
     * 获取新的动态对象
     */
    private DynamicObject getNewDynamicObject(String entityNumber) {
        return orm.newDynamicObject(entityNumber);
    }
    
    /**
     * Splits source into n consecutive slices whose sizes differ by at most one, the first size %
     * n slices taking one extra item. Empty slices are dropped, so an n larger than the size
     * yields only size slices of one. The slices are subList views of source, which must not
     * change structurally while they are in use, and n must be positive.
     */
    public static <T> List<List<T>> averageAssign(List<T> source,int n){   
        List<List<T>> result=new ArrayList<>(); 
        int remainder=source.size()%n;  
        int number=source.size()/n;
        int offset=0;
        for(int i=0;i<n;i++){    
            List<T> value = null;    
            if(remainder>0){
                // offset counts the slices that already took an extra item and shifts later starts
                // by one each. Trace with size 7 and n 3: remainder 1 and number 2 give the slices
                // [0,3), [3,5) and [5,7).
                value=source.subList(i*number+offset, (i+1)*number+offset+1);
                remainder--;
                offset++;
            }
            else{  
                value=source.subList(i*number+offset, (i+1)*number+offset);    
            }
            if (value != null && value.size() > 0) {
                result.add(value);
            }
        }   
        return result;
    }
    
    /**
     * Names the mrp_grossdemand_source form associated with this step; the records themselves are
     * created on the mrp_gdd_source_base entity.
     */
    @Override
    public String getAssociateForm() {
        return "mrp_grossdemand_source";
    }
}
