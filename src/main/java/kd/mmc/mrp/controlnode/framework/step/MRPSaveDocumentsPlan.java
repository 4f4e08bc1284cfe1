/*
 * Builds the documents-plan report for one MRP run. It loads the documents-plan report scheme and
 * stops early when the scheme limits plan schemes and excludes this run's plan. Otherwise it
 * filters the cached demand/supply details of every material in the run into an Algo DataSet,
 * joins them with material plan, inventory, good-inventory and non-standard quantities, and writes
 * the result documents. queryMrpCalcDetail fills the shared materialIdSet and orgIdSet, so it must
 * run before the queries that read them. Any failure is logged and written to the step log instead
 * of being rethrown, and every DataSet is closed at the end.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.rpt.enmus.RptTypeEnum;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.rpt.util.CalcDocumentsPlanUtils;
import kd.mmc.mrp.rpt.util.CalcProductionForecastUtils;
import kd.mmc.mrp.rpt.util.RptUtils;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPSaveDocumentsPlan extends AbstractMRPStep {

  /**
   * Static key built from this class name, used only to create the Algo that builds the detail
   * DataSet.
   */
  private final static Log logger = LogFactory.getLog(MRPSaveDocumentsPlan.class);
  private static final String ALGO_KEY = MRPSaveDocumentsPlan.class.getName();

  /**
   * Resolved once in the constructor from the run log number.
   */
  private final Long versionId;
  // 需求匹配后需要数据列
  protected final static String[] calcResultFields =
      new String[] {"demandbilltype", "billno", "llc", "materialattr", "adjustsuggest",
          "supplybillf7", "supmaterial", "supplyorg", "supplydate", "demanddate", "demandqty",
          "supplyqty", "adjustqty", "billentryseq", "reqsourcebillno", "adjustdate", "billid",
          "billentryid", "operator"};

  // 需求匹配对应数据列的类型
  protected final static DataType[] calcResultTypes =
      new DataType[] {DataType.StringType, // 源类型
          DataType.StringType, // 单据号
          DataType.StringType, // 低位码
          DataType.StringType, // 物料属性
          DataType.StringType, // 调整建议
          DataType.StringType, // 供应单据类型
          DataType.LongType, // 物料
          DataType.LongType, // 工厂组织
          DataType.DateType, // 供应日期
          DataType.DateType, // 需求日期
          DataType.BigDecimalType, // 需求数量
          DataType.BigDecimalType, // 供应数量
          DataType.BigDecimalType, // 调整数量
          DataType.IntegerType, // 需求源分录行号
          DataType.StringType, // 需求源单据编号
          DataType.DateType, // mrp数据调整日期
          DataType.LongType, // 供应单据id
          DataType.LongType, // 供应单据分录id
          DataType.LongType // 操作人
  };

  // 交单计划物料计划
  protected final static String[] materialPlanFields = new String[] {"masterid", "createorg",
      "operator", "demandmodel"};
  // 交单计划物料计划字段类型
  protected final static DataType[] materialPlanTypes =
      new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType};
  /**
   * Supply material and supply org ids gathered while building the detail DataSet; the later
   * inventory and material-plan queries read them.
   */
  private Set<Long> materialIdSet;
  private Set<Long> orgIdSet;

  /**
   * Uses the runtime class, so in a subclass it differs from ALGO_KEY; it is passed to the
   * CalcDocumentsPlanUtils queries.
   */
  private String algoKey = this.getClass().getName();

  public MRPSaveDocumentsPlan(IMRPEnvProvider ctx) {
    super(ctx);
    this.versionId = SnapshotDataUtils.getVersionIdByRunLogNumber(ctx.getRunLogNumber());
    materialIdSet = new HashSet<>();
    orgIdSet = new HashSet<>();
  }

  @Override
  protected void innerExecute() {
    try {
      String planNo = ctx.getRunLog().getString("number");
      long planId = ctx.getRunLog().getLong("plangram");
      // Scheme lookup for the documents-plan report type with 0L as the first argument; a null
      // result aborts the step.
      RptSchemeInfo rptSchemeInfo =
          RptUtils.getRptSchemeInfo(0L, RptTypeEnum.DOCUMENTS_PLAN.getValue());
      // This exception is caught by the handler below, so the missing scheme only shows up in the
      // step log.
      if (rptSchemeInfo == null) {
        throw new KDBizException(ResManager.loadKDString("不存在审核且可用的报表方案。",
            "MRPSaveDocumentsPlan_3", "mmc-mrp-mservice-controlnode"));
      }
      // An empty plan list means the scheme applies to every plan scheme; a non-empty list must
      // contain this run's plangram id.
      List<Long> plan = rptSchemeInfo.getPlan();
      // 如果报表方案限定了计划方案，且本次计划方案不在其中，则返回
      if (plan.size() > 0 && !plan.contains(planId)) {
        return;
      }
      // 收集本次运算涉及的全部物料
      Set<String> materialIds = getAllMaterialIds();
      // 查询运算明细
      DataSet detailDataSet = queryMrpCalcDetail(materialIds, rptSchemeInfo);
      // 查询物料计划信息
      DataSet materialPlanDataSet =
          CalcDocumentsPlanUtils.queryMaterialPlanInfo(algoKey, stringToLong(materialIds), orgIdSet);
      // The date scan below iterates a copy, so this DataSet can still be passed on to
      // relateDataSet.
      DataSet calDetailDataSet = CalcDocumentsPlanUtils.dealDatasWithResource(detailDataSet);
      Date historyEarlyDate = null;
      Date lastestDate = null;
      // Finds the earliest and latest demand dates, skipping null dates. Dates Mar 5, Mar 1, Mar 9
      // give earliest Mar 1 and latest Mar 9. If every date is null, both bounds stay null and go
      // to createParams as null.
      for (Row row : calDetailDataSet.copy()) {
        Date date = row.getDate("demanddate");
        if (historyEarlyDate == null) {
          historyEarlyDate = date;
        }
        if (lastestDate == null) {
          lastestDate = date;
        }
        if (date != null && (historyEarlyDate == null || date.compareTo(historyEarlyDate) <= 0)) {
          historyEarlyDate = date;
        }
        if (date != null && (lastestDate == null || date.compareTo(lastestDate) > 0)) {
          lastestDate = date;
        }
      }
      // The storage org, warehouse and location id sets from the plan scheme restrict the two
      // inventory queries.
      Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(null, planId);
      DataSet materialInvDataSet =
          CalcDocumentsPlanUtils.queryMaterialInvQty(algoKey, materialIdSet,
              planInfo.get("storageorg"), planInfo.get("warehouse"), planInfo.get("location"),
              rptSchemeInfo);
      DataSet materialGoodDataSet =
          CalcDocumentsPlanUtils.queryMaterialGoodInvQty(algoKey, materialIdSet,
              planInfo.get("storageorg"), planInfo.get("goodwarehouse"), planInfo.get("goodlocation"),
              rptSchemeInfo);
      DataSet materialNoStandardDataSet =
          CalcDocumentsPlanUtils.queryMaterialNoStandardQty(algoKey, 0L, materialIdSet);
      DataSet dataSet =
          CalcDocumentsPlanUtils.relateDataSet(calDetailDataSet, materialPlanDataSet,
              materialInvDataSet, materialGoodDataSet, materialNoStandardDataSet);

      Map<String, Object> params = RptUtils.createParams(rptSchemeInfo, historyEarlyDate, lastestDate);

      dataSet = CalcDocumentsPlanUtils.createNewDataSet(algoKey, params, dataSet);

      // Counts the final rows into the inherited dataAmount on a copy, so dataSet is not consumed
      // before createDocumentsDatas.
      dataSet.copy().forEach(row -> dataAmount++);

      CalcDocumentsPlanUtils.createDocumentsDatas(dataSet, planNo, params);
    } catch (Exception e) {
      logger.error("交单计划生成异常", e);
      lr.updateStepLog("entrydetailmsg", String
          .format(ResManager.loadKDString("交单计划生成异常：%s", "MRPSaveDocumentsPlan_0", "mmc-mrp-mservice-controlnode"), e.getMessage()));
      lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
    } finally {
      // Runs on success and on failure, releasing every DataSet opened in this step.
      Algo.closeAllDataSet();
    }
  }

  /**
   * Union of the run's required materials and every low-level-code layer; the HashSet drops ids
   * that appear in several layers.
   */
  private Set<String> getAllMaterialIds() {
    List<Set<String>> llcMaterialIds = ctx.bomDatas().getLLC();
    Set<String> requireMaterialIds = ctx.bomDatas().getRequireMaterials();
    Set<String> materialIds = new HashSet<>(requireMaterialIds);
    for (Set<String> ids : llcMaterialIds) {
      materialIds.addAll(ids);
    }
    return materialIds;
  }

  /**
   * Turns cached MRP detail maps into rows shaped by calcResultFields, keeping only rows the
   * scheme's data sources allow, and records each kept row's supply material and supply org as a
   * side effect.
   */
  private DataSet queryMrpCalcDetail(Set<String> materialIds, RptSchemeInfo rptSchemeInfo) {

    List<Long> source = rptSchemeInfo.getSource();

    // 查询报表方案配置的数据源单据类型
    DynamicObjectCollection dataConfigs = QueryServiceHelper.query("mrp_resource_dataconfig",
        "id,name", new QFilter[] {new QFilter("id", "in", source)});
    // If the scheme has no sources or none match, billType stays empty and the bill-type filter
    // below accepts every demand bill type.
    List<String> billType = new ArrayList<>(8);
    if (dataConfigs != null && dataConfigs.size() != 0) {
      dataConfigs.forEach(dataConfig -> billType.add(dataConfig.getString("name")));
    }
    RowMeta rowMeta = RowMetaFactory.createRowMeta(calcResultFields, calcResultTypes);
    Algo algo = Algo.create(ALGO_KEY);
    DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);

    for (String materialId : materialIds) {
      // 遍历每种物料的需求、供应明细
      List<Map<String, Object>> materialDetails =
          MRPCacheManager.getInst().getMaterialDetails(this.ctx, materialId);
      for (Map<String, Object> materialDetail : materialDetails) {

        // String.valueOf turns a missing attribute into "null", which never equals the
        // purchased-part value, so such rows are kept.
        String materialattr = String.valueOf(materialDetail.get("materialattr"));
        if (StringUtils.equals(MaterialAttrEnum.PURCHASEDPART.getValue(), materialattr)) {
          // 排除物料为外购件
          continue;
        }
        String demandbilltype = (String) materialDetail.get("demandbilltype");
        if (!billType.isEmpty() && !billType.contains(demandbilltype)) {
          // 排除数据没在配置中的单据类型
          continue;
        }
        BigDecimal demandqty = (BigDecimal) materialDetail.get("demandqty");
        // compareTo treats 0 and 0.00 alike, so any zero-valued quantity is dropped.
        if (demandqty == null || BigDecimal.ZERO.compareTo(demandqty) == 0) {
          continue;
        }
        BigDecimal supplyqty = (BigDecimal) materialDetail.get("supplyqty");
        if (supplyqty == null || BigDecimal.ZERO.compareTo(supplyqty) == 0) {
          // 需求和供应都不能为0或者null
          continue;
        }
        // Compared with the localized "suggest cancel" text, so the match depends on the resource
        // loaded for the current language.
        String adjustsuggest = (String) materialDetail.get("adjustsuggest");
        // 建议取消的不能要
        if (StringUtils.equals(ResManager.loadKDString("建议取消", "MRPSaveDocumentsPlan_2", "mmc-mrp-mservice-controlnode"), adjustsuggest)) {
          continue;
        }
        String supplybillf7 = (String) materialDetail.get("supplybillf7");
        // Supply bills whose type key contains "inv" are left out of the plan.
        if (supplybillf7 != null && supplybillf7.contains("inv")) {
          continue;
        }
        String billno = (String) materialDetail.get("billno");
        String llc = (String) materialDetail.get("llc");
        Long supmaterial = (Long) materialDetail.get("supmaterial");
        Object supplyorg = materialDetail.get("supplyorg");
        // Integer org ids are widened to Long and a missing org becomes 0L, so the (Long) cast
        // when collecting org ids succeeds.
        supplyorg = supplyorg == null ? 0L
            : (supplyorg instanceof Integer) ? Long.valueOf(String.valueOf(supplyorg)) : supplyorg;
        // Dates are cached as epoch milliseconds and become java.util.Date values when appended.
        Long supplydate = (Long) materialDetail.get("supplydate");
        Long demanddate = (Long) materialDetail.get("demanddate");

        BigDecimal adjustqty = (BigDecimal) materialDetail.get("adjustqty");
        Integer billentryseq = (Integer) materialDetail.get("billentryseq");
        String reqsourcebillno = (String) materialDetail.get("reqsourcebillno");
        // 保存一条结果记录
        dataSetBuilder.append(demandbilltype, billno, llc, materialattr, adjustsuggest, supplybillf7,
            supmaterial, supplyorg, (supplydate == null ? null : new Date(supplydate)),
            (demanddate == null ? null : new Date(demanddate)), demandqty, supplyqty,
            adjustqty == null ? BigDecimal.ZERO : adjustqty,
            billentryseq == null ? 0 : billentryseq, reqsourcebillno,
            materialDetail.get("adjustdate") == null ? null : new Date((Long) DataType
                .convertValue(DataType.LongType, materialDetail.get("adjustdate"))),
            materialDetail.get("billid"), materialDetail.get("billentryid"),
            materialDetail.get("supplyoperator"));
        // 收集供应物料和供应组织，供后续查询使用
        materialIdSet.add(supmaterial);
        orgIdSet.add((Long) supplyorg);
      }
    }
    return dataSetBuilder.build();
  }

  /**
   * Parses each string id as a Long; a non-numeric id throws NumberFormatException, which
   * innerExecute's handler records.
   */
  private Set<Long> stringToLong(Set<String> strings) {
    Set<Long> sets = new HashSet<>(strings.size());
    for (String id : strings) {
      sets.add(Long.valueOf(id));
    }
    return sets;
  }

  /**
   * Step description shown for this step in the MRP run log.
   */
  @Override
  public String getStepDesc(Locale locale) {
    return Tips.getSaveDocumentsplan();
  }

}
