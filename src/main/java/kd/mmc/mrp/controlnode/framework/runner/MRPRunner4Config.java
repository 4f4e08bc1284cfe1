/*
 * Builds the ordered list of MRP calculation steps for one run from a configured business plan
 * diagram, then hands that list to a pooled worker. prepareCalcSteps builds the list once and
 * caches it. initSteps looks up the plan for the run mode and planning org, and puts the
 * configured steps between a start step and a finished end step. A missing plan or any failure
 * while building leaves a single error end step instead. The plan holds an XML graph of vertex and
 * edge cells plus JSON data for each cell, and each vertex becomes a step by reflection. If any
 * cell has more than one outgoing edge, the whole graph goes into one parallel step; otherwise the
 * steps are flattened by a depth-first walk.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.mq.consumer.MRPControllerNodeConsumer;
import kd.mmc.mrp.controlnode.framework.runner.worker.MRPRunner;
import kd.mmc.mrp.controlnode.framework.step.MRPMParallelExecuteStep;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunStart;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 控制计算的运行器
 *
 *
 **/

public class MRPRunner4Config extends AbstractMRPRunner {
	/**
	 * Cached step list; it stays null until the first prepareCalcSteps call, and initSteps
	 * replaces it with the list it builds.
	 */
	protected List<IMRPStep> steps;
	/**
	 * Synchronized so that concurrent callers build the list only once. The empty list assigned
	 * here is overwritten by initSteps, which sets steps itself.
	 */
	@Override
	protected synchronized List<IMRPStep> prepareCalcSteps() {
		if(steps == null) {
			steps = new ArrayList<IMRPStep>();
			initSteps(ctx);
		}
		return steps;
	}

	protected void initSteps(IMRPEnvProvider ctx) {
        String runMode = ctx.getRunMode();
        String planOrgId = ctx.getRunLogPlanOrgId();
		DynamicObject bizPlan = getBusinessConfig(runMode, planOrgId);
		List<IMRPStep> stepList = new ArrayList<IMRPStep>();
		stepList.add(new MRPMRunStart(ctx));
		// With no plan, the start step is removed, so the run consists only of an end step with
		// status ERROR_STOP whose message names the org and the run mode.
		if(bizPlan == null){
		    String planOrgName = ctx.getRunLogPlanOrgName();
		    String runModeName = ctx.getRunModeName();
			ErrorCode errorCode = new ErrorCode("MRPRunner4Config", String.format(ResManager.loadKDString("计划组织（%1$s）- 计算方案配置 - (%2$s)业务方案配置未找到","MRPRunner4Config_0", "mmc-mrp-mservice-controlnode"), planOrgName, runModeName));
			stepList.clear();
			stepList.add(new MRPMRunEnd(ctx,new MRPBizException(errorCode),MRPExecuteStatus.ERROR_STOP));
		}else{
			initStepByConfig(bizPlan,stepList);
		}

		steps = stepList;
	}

	protected void initStepByConfig(DynamicObject bizPlan, List<IMRPStep> stepList) {

        Boolean isParallel=false; //是否需要多线程
        try {

            String xmlStr = bizPlan.getString("xml_tag");
            String cellsdata = bizPlan.getString("cellsdata_tag");
            // The cell data maps each cell id to its attributes; getIMRPStep reads "algomodel"
            // and, optionally, "selectname".
            Map<String, Map<String, String>> cellsDataMap = (Map<String, Map<String, String>>) JSON.parse(cellsdata);
            SAXReader reader = new SAXReader();
            // Any XML carrying a DOCTYPE declaration makes read throw, which falls into the catch
            // below.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(xmlStr));
            Element root = document.getRootElement();
            // Only direct children of the root are scanned, so vertex and edge cells must sit at
            // that level.
            List<Element> mxCellElements = root.elements();
            ctx.preLoadSysConfiguration();
            Map<String, Set<String> > targetRelations = new HashMap();
            Map<String, Set<String> > sourceRelations = new HashMap();
            Map<String, IMRPStep> stepsByCellId=new HashMap();
            for (Element cell:mxCellElements) {
                String vertex = cell.attributeValue("vertex");
                if("1".equals(vertex)){
                    String id = cell.attributeValue("id");
                    // A vertex with no cell data, or no usable constructor, is stored with a null
                    // step.
                    IMRPStep step= getIMRPStep(cellsDataMap,id,ctx);
                    stepsByCellId.put(id,step);
                    continue;
                }
                String edge = cell.attributeValue("edge");
                //边缘线的业务
                if("1".equalsIgnoreCase(edge)){
                    String sourceId = cell.attributeValue("source");
                    String targetId = cell.attributeValue("target");
                    // Example: edges A→B and then A→C give targetRelations {A:[B,C]} and
                    // sourceRelations {B:[A],C:[A]}. isParallel becomes true at the second edge
                    // and, once true, never resets.
                    Set<String> targets = targetRelations.getOrDefault(sourceId,new HashSet());
                    targets.add(targetId);
                    targetRelations.put(sourceId,targets);
                    Set<String> sources = sourceRelations.getOrDefault(targetId,new HashSet());
                    sources.add(sourceId);
                    sourceRelations.put(targetId,sources);
                    if(!isParallel){
                        isParallel=targets.size() > 1; //某个节点有多个后续节点时并行执行
                    }
                }
            }
            if(isParallel){
                stepList.add(new MRPMParallelExecuteStep(ctx,targetRelations,sourceRelations,stepsByCellId));
            }else{
                setSteps(stepList, mxCellElements, cellsDataMap, ctx);
            }
            // The finished end step is appended in both branches, so the start step added by
            // initSteps stays first.
            stepList.add(new MRPMRunEnd(ctx,null,MRPExecuteStatus.FINISHED));//缺省是执行完结时
        } catch (Exception e) {
            stepList.clear();
            stepList.add(new MRPMRunEnd(ctx,e,MRPExecuteStatus.ERROR_STOP));
        }
    }

    /**
     * Flattens the graph for sequential execution. The roots are vertices with no incoming edge.
     * Example: vertices A, B, C with edges A→B and B→C give roots {A} and the map {A:[B], B:[C]},
     * and the walk adds A, B, C in that order. With several roots, their order follows HashSet
     * iteration.
     */
    private void setSteps(List<IMRPStep> stepList, List<Element> mxCellElements, Map<String, Map<String, String>> cellsDataMap, IMRPEnvProvider ctx) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
	    //非并行方式，需要注意算法当中做好过滤处理
        Map<String, Set<String>> setMap=new HashMap<>();
        Set<String> root=new HashSet<>();
        setMap.put("-1",root);
        for (Element cell:mxCellElements){
            String vertex = cell.attributeValue("vertex");
            String id = cell.attributeValue("id");
            if("1".equals(vertex)){
                root.add(id);
            }
        }
        for (Element cell:mxCellElements) {
            String edge = cell.attributeValue("edge");
            String sourceId = cell.attributeValue("source");
            String targetId = cell.attributeValue("target");
            if("1".equalsIgnoreCase(edge)){
                Set<String> target = setMap.getOrDefault(sourceId,new HashSet<String>());
                target.add(targetId);
                setMap.put(sourceId,target);
                root.remove(targetId);
            }
        }
        dfsSetStep(stepList,root,setMap,cellsDataMap,ctx);
    }

    private void dfsSetStep(List<IMRPStep> stepList, Set<String> root, Map<String, Set<String>> setMap, Map<String, Map<String, String>> cellsDataMap, IMRPEnvProvider ctx) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
	    // A cell with no outgoing edges has no map entry, so next is null and the recursion stops
	    // here.
	    if (root==null){
	        return;
        }
        for (String sourceId:root){
            IMRPStep step = getIMRPStep(cellsDataMap, sourceId, ctx);
            // Cells that yield no step are skipped, but the walk still continues into their
            // successors.
            if (step!=null){
                stepList.add(step);
            }
            Set<String> next = setMap.get(sourceId);
            dfsSetStep(stepList,next,setMap,cellsDataMap,ctx);
        }
    }

    /**
     * Returns null for cells without data. algomodel must parse as a Long. The registered
     * algorithm row supplies the implementation class name, and its name serves as the step
     * description unless selectname is given.
     */
    private IMRPStep getIMRPStep(Map<String, Map<String, String>> cellsDataMap, String sourceId, IMRPEnvProvider ctx) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        Map<String, String> data = cellsDataMap.get(sourceId);
        if (data==null){
            return null;
        }
        Long algoModuleId = Long.valueOf(data.get("algomodel"));
        String selectName=data.get("selectname")==null?null:data.get("selectname");
        DynamicObject algoModule = QueryServiceHelper.queryOne("mrp_algoregister", String.format("%s,%s", "algoimpletcalss","name"), new QFilter[]{new QFilter("id", "=", algoModuleId)});
        selectName = selectName==null?algoModule.getString("name"):selectName;
        String implClassName = algoModule.getString("algoimpletcalss");
        Class<?> clazz = Class.forName(implClassName);
        Constructor<?>[] constructors = clazz.getConstructors();
        Constructor<?> envConstructor=null;
        for (Constructor<?> constructor :constructors){
            if (constructor==null){
                continue;
            }
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes==null || parameterTypes.length!=1){
                continue;
            }
            // Only a public constructor whose single parameter is exactly IMRPEnvProvider is used.
            // A constructor taking a subtype does not match, and if no constructor matches, null
            // is returned.
            if (parameterTypes[0]==IMRPEnvProvider.class ){
                envConstructor=constructor;
                break;
            }
        }
        if (envConstructor==null){
            return null;
        }
        IMRPStep step = (IMRPStep) envConstructor.newInstance(ctx);
        step.setStepDescByNodeName(selectName);
        return step;
    }
    /**
     * 取业务方案配置
     * @param runMode
     * @param planOrgId
     * @return
     */
    protected DynamicObject getBusinessConfig(String runMode,String planOrgId){
        // Selects the calculation plan config with status "C", enabled "1", created by the
        // planning org and having an entry of this run mode. planOrgId must parse as a Long.
        // queryOne returns a single row.
        QFilter qFilterStatus=new QFilter("status", "=", "C");
        QFilter qFilterEnable=new QFilter("enable", "=", "1");
        QFilter qFilterOrg=new QFilter("createorg", "=", Long.valueOf(planOrgId));
        QFilter qFilter=new QFilter("entryentity.runtype", "=", runMode);
        DynamicObject calPlan = QueryServiceHelper.queryOne("mrp_calplanconfig", "entryentity.bizplan bizplan",
                new QFilter[]{qFilter,qFilterEnable,qFilterOrg,qFilterStatus});
        if (calPlan!=null){
            Object bizPlanId = calPlan.get("bizplan");
            // Loads only the diagram XML and cell data of the business plan referenced by the
            // matched entry.
            return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag,cellsdata_tag", new QFilter[]{new QFilter("id","=",bizPlanId)});
        }
        return null;
    }


    /**
     * Registers MRPControllerNodeConsumer as this run's control queue consumer.
     */
    @Override
    public void initMRPControllerMQ() {
        //默认需要注册控制节点的消息
        ctx.getMQManager().registControlQueue(ctx, MRPControllerNodeConsumer.class);
    }

    @Override
    protected void calc(List<IMRPStep> steps) {
        // Hands the steps to an MRPRunner on a pool thread named with the run log number and
        // returns without waiting for the run to finish.
        ThreadPools.executeOnceIncludeRequestContext("MRPMainRunner-lognum-"+ctx.getRunLogNumber(), new MRPRunner(ctx,steps,this));
    }

}
