/*
 * Computes, for each requirement tree in a simulation bill, how many sets of the top-level item
 * can be covered by available inventory and by in-transit supply, and writes those two figures
 * back onto the bill. innerExecute loads the bill named by the "simulationbillid" custom parameter
 * and asks getFieldMap which tree-entry columns hold new plan order and inventory quantities.
 * buildTopTree turns the tree rows into entities grouped per requirement source, with one root per
 * source; buildTree hangs children under their parents and returns the leaves. From each leaf,
 * calcTopQty recursively converts quantities into parent sets up to the root, and the root's
 * results are written back before the bill is saved. getReplaceData also fills replaceMap from
 * this run's replacement logs.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.simulationplan.ReplaceMaterialEntity;
import kd.mmc.mrp.common.simulationplan.SimulationEntryEntity;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计算可用库存和在途数量
 */
public class MRPMCalcInventoryQty extends AbstractMRPStep {
	/**
	 * Keyed by requirement source (the log's sourceno, or billid plus billentryid when sourceno is
	 * empty); rebuilt from scratch by getReplaceData on every execution.
	 */
	Map<String, ReplaceMaterialEntity> replaceMap;
	/**
	 * Field initializers run after super(ctx) returns, so ctx is already set here; when true, the
	 * auxiliary property primary key becomes part of every material key in getReplaceData,
	 * otherwise "0" is appended instead.
	 */
	boolean isFlexPropMatch = (Boolean)this.ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);

	public MRPMCalcInventoryQty(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getInventoryQty();
	}

	@Override
	protected void innerExecute() {
		// Without a simulation bill id the step returns at once: nothing is loaded or saved and
		// dataAmount is unchanged.
		if (this.ctx.getCustomParams("simulationbillid") == null)
			return;
		DynamicObject simulationBill = BusinessDataServiceHelper.loadSingle(this.ctx.getCustomParams("simulationbillid"),
				"mrp_simulation");
		// 获取替代信息
		this.getReplaceData();
		// 获取新建计划订单和库存字段
		Map<String, String> fieldMap = this.getFieldMap(simulationBill);
		// 树形明细
		DynamicObjectCollection treeEntrys = simulationBill.getDynamicObjectCollection("treeentryentity");
		// 记录有关联关系的明细
		Map<String, List<SimulationEntryEntity>> map = new HashMap<>(treeEntrys.size());
		// 顶层虚拟树结构
		Map<String, TreeNode> treeMap = this.buildTopTree(treeEntrys, fieldMap, map);
		// 记录底层行
		List<TreeNode> subList = new ArrayList<>(8);
		// One iteration per requirement source; each tree is built, rolled up and copied to the
		// bill independently of the others.
		for (Map.Entry<String, TreeNode> entry : treeMap.entrySet()) {
			String reqsourcebillno = entry.getKey();
			// 虚拟树结构
			TreeNode tree = entry.getValue();
			// 根据key获取节点关联明细
			List<SimulationEntryEntity> list = map.get(reqsourcebillno);
			// 构造树结构
			subList = this.buildTree(tree, list);
			// 根据所有底层数据，递归回溯更新上层数据
			for (TreeNode node : subList) {
				// 底层顶层默认没有可用库存的区别
				SimulationEntryEntity data = (SimulationEntryEntity) node.getData();
				// 判断是否是根节点
				String pid = data.getPid();
				// Only the root's pid is absent from its own tree, so this branch is a root with
				// no children; it covers itself, e.g. supply 10 with 4 on new plan orders gives an
				// in-transit figure of 6.
				if (tree.getTreeNode(pid) == null) {
					// 顶层增加默认值
					data.setInvFullSetQty(data.getInvQty());
					// 顶层在途数量：供应数量减新建计划订单数量
					data.setWayFullSetQty(data.getSupplyQty().subtract(data.getNewPlanOrderQty()));
					// Zero child figures mark a childless root, so the later null checks in
					// calcTopQty treat it as settled.
					data.setChildInvQty(BigDecimal.ZERO);
					data.setChildWayQty(BigDecimal.ZERO);
				} else {// 不是顶层则挂载更新到顶层
						// 递归汇总计算
					this.calcTopQty(tree, node);
				}
			}
			// 更新明细
			this.updateSimulationEntry(simulationBill, tree);
		}
		// Counts requirement trees processed, not tree rows.
		this.dataAmount += treeMap.size();
		// 存储仿真订单信息
		SaveServiceHelper.save(new DynamicObject[] { simulationBill });
	}

	// 获取新建订单和库存字段名称
	private Map<String, String> getFieldMap(DynamicObject simulationBill) {
		// Both keys start as "" so buildTopTree can tell an unconfigured column from a configured
		// one.
		DynamicObjectCollection fieldEntrys = simulationBill.getDynamicObjectCollection("fieldentry");
		Map<String, String> fieldMap = new HashMap<>(2);
		fieldMap.put("planorder", "");
		fieldMap.put("inv", "");
		for (DynamicObject entry : fieldEntrys) {
			if ("mrp_simulateorder".equals(entry.getString("fieldentity"))) {
				// The match is against the label localized for the current language, so a field
				// name stored in another language is not recognized.
				if (ResManager.loadKDString("新建计划订单", "MRPMCalcInventoryQty_0", "mmc-mrp-mservice-controlnode")
						.equals(entry.getString("fieldname"))) {
					fieldMap.put("planorder", entry.getString("fieldkey"));
				}
			} else if ("im_inv_realbalance".equals(entry.getString("fieldentity"))) {
				// If several inventory field rows exist, the last one in the collection wins.
				fieldMap.put("inv", entry.getString("fieldkey"));
			}
		}
		return fieldMap;
	}

	// 更新明细内容
	private void updateSimulationEntry(DynamicObject simulationBill, TreeNode tree) {
		// Only the root's figures are written; every entry row whose billid and billentryid both
		// match the root's receives them.
		DynamicObjectCollection entryentity = simulationBill.getDynamicObjectCollection("entryentity");
		SimulationEntryEntity row = (SimulationEntryEntity) tree.getData();
		entryentity.forEach(en -> {
			if (en.getString("billid").equals(row.getBillId())
					&& en.getString("billentryid").equals(row.getBillEntryId())) {
				en.set("invqty", row.getInvFullSetQty());
				en.set("wayqty", row.getWayFullSetQty());
			}
		});
	}

	/**
	 * 构造树结构，返回所有末级叶子节点
	 */
	private List<TreeNode> buildTree(TreeNode tree, List<SimulationEntryEntity> list) {
		// The list holds every row of this source, the root included; a row is attached only if
		// its parent is already in the tree, so rows must arrive parent before child in collection
		// order, and the root itself is skipped because its pid is outside the tree.
		for (SimulationEntryEntity entity : list) {
			String id = entity.getId();
			String pid = entity.getPid();
			if (tree.getTreeNode(pid) != null) {
				TreeNode parentNode = tree.getTreeNode(pid);
				TreeNode node = new TreeNode(pid, id, "", true, entity);
				parentNode.addChild(node);
			}
		}
		// 获取最底层的所有末级叶子结点
		List<TreeNode> subList = new ArrayList<>(8);
		// A node with a null or empty child list is a leaf; a root with no attached rows is
		// returned as its own single leaf.
		tree.iterate(20, (node) -> {
			if (node.getChildren() == null || node.getChildren().isEmpty()) {
				subList.add(node);
			}
		});
		return subList;
	}

	/**
	 * @描述: 每个需求-子需求的key为一个顶层虚拟树结构
	 * @param treeEntrys                            树明细
	 * @param fieldMap                              新建计划订单和库存字段名
	 * @param map                                   存储的明细数据
	 */
	private Map<String, TreeNode> buildTopTree(DynamicObjectCollection treeEntrys, Map<String, String> fieldMap,
			Map<String, List<SimulationEntryEntity>> map) {
		// Every row goes into map under its source; only level-1 rows become roots.
		Map<String, TreeNode> treeMap = new HashMap<>(treeEntrys.size());
		for (DynamicObject entry : treeEntrys) {
			String reqsourcebillno = entry.getString("d_reqsourcebillno");
			String pid = entry.getString("pid");
			String id = entry.getString("id");
			Integer level = entry.getInt("d_level");
			// 构建id对应的明细数据对象
			SimulationEntryEntity entity = new SimulationEntryEntity(id, pid, level);
			entity.setBillId(entry.getString("d_billid"));
			entity.setBillEntryId(entry.getString("d_billentryid"));
			// Material and unit must be present on every row, since their ids are read without a
			// null check.
			entity.setMaterialId(entry.getDynamicObject("d_material").getLong("id"));
			entity.setUnit(entry.getDynamicObject("d_unit").getLong("id"));
			entity.setRequireQty(entry.getBigDecimal("d_requireqty"));
			entity.setSupplyQty(entry.getBigDecimal("d_supplyqty"));
			entity.setEntryType(entry.getString("d_entryqtytype"));
			entity.setQtyNumerator(entry.getBigDecimal("entryqtynumerator"));
			entity.setQtyDenominator(entry.getBigDecimal("entryqtydenominator"));
			entity.setDynamicScrapRatio(entry.getBigDecimal("dynamicscrapratio"));
			entity.setFixScrap(entry.getBigDecimal("fixscrap"));
			// 默认是B；B 损耗在分子上（计划订单需求数量*（1+动态损耗率）+固定损耗）；A 损耗在分母
			entity.setWastaGerateFormula("".equals(entry.getString("wastagerateformula")) ? "B"
					: entry.getString("wastagerateformula"));
			// When the column is not configured the setter is skipped and the entity keeps
			// whatever default it has.
			if (!"".equals(fieldMap.get("planorder"))) {
				entity.setNewPlanOrderQty(entry.getBigDecimal(fieldMap.get("planorder")));
			}
			if (!"".equals(fieldMap.get("inv"))) {
				entity.setInvQty(entry.getBigDecimal(fieldMap.get("inv")));
			}
			List<SimulationEntryEntity> list = map.computeIfAbsent(reqsourcebillno, k -> new ArrayList<>());
			list.add(entity);
			// 构造顶层虚拟树结构，以一级明细为根
			if (level == 1) {
				TreeNode tree = new TreeNode(pid, id, "", true, entity);
				// If two level-1 rows share a source, the later one replaces the earlier as that
				// source's root.
				treeMap.put(reqsourcebillno, tree);
			}
		}
		return treeMap;
	}

	/**
	 * @描述: 统计底层物料需求的库存数量，然后递归更新汇总到上级物料
	 */
	private void calcTopQty(TreeNode tree, TreeNode node) {
		// Recursion ends at the root: its parent id is not in the tree; each call handles one
		// child-to-parent edge and then moves one level up.
		if (tree.getTreeNode(node.getParentid()) == null) {
			return;
		}
		// 获取末级叶子节点的父级数据
		TreeNode parentNode = tree.getTreeNode(node.getParentid());
		// 更新父级需求数据
		SimulationEntryEntity parentData = (SimulationEntryEntity) parentNode.getData();
		// 底层数据
		SimulationEntryEntity data = (SimulationEntryEntity) node.getData();
		// 底层数据的库存
		BigDecimal invQty = data.getInvQty();
		// A node's coverage is its own stock plus the smallest set count its children could supply
		// (stored on it by earlier calls).
		if (data.getChildInvQty() != null) {
			invQty = invQty.add(data.getChildInvQty());
		}
		// 底层数据的在途
		BigDecimal wayQty = data.getSupplyQty().subtract(data.getNewPlanOrderQty());
		if (data.getChildWayQty() != null) {
			wayQty = wayQty.add(data.getChildWayQty());
		}
		// 分子
		BigDecimal qtyNumerator = data.getQtyNumerator();
		// 分母
		BigDecimal qtyDenominator = data.getQtyDenominator();
		// 动态损耗率
		BigDecimal dynamicScrapRatio = data.getDynamicScrapRatio();
		// 固定损耗
		BigDecimal fixScrap = data.getFixScrap();
		// 损耗计算公式，A 损耗在分母，B 损耗在分子
		String wastagerateformula = data.getWastaGerateFormula();
		// 上级的可用库存
		BigDecimal invFullSetQty = BigDecimal.ZERO;
		// 上级的在途数量
		BigDecimal wayFullSetQty = BigDecimal.ZERO;
		// 精度根据父级的物料的单位
		MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(parentData.getUnit(), ctx);
		// 子类型
		String entryType = data.getEntryType();
		// 在需求数量后面计算损耗
		if (ctx.isScrapRation()) {
			// String.contains is true for "A", "C", "AC" and also for an empty entry type, which
			// therefore takes this branch.
			if ("AC".contains(entryType)) {// A C 情况
				// A formula other than A or B leaves both results at zero.
				if (wastagerateformula.equals("A")) {
					// Formula A example: stock 25, fixed scrap 5, scrap ratio 0.2, denominator 1,
					// numerator 2 gives (25-5)*0.8*1/2 = 8 parent sets; a zero numerator throws
					// ArithmeticException.
					invFullSetQty = invQty.subtract(fixScrap).multiply(BigDecimal.ONE.subtract(dynamicScrapRatio))
							.multiply(qtyDenominator).divide(qtyNumerator, unitPrecisionParam.scale,
									unitPrecisionParam.roundingMode);
					wayFullSetQty = wayQty.subtract(fixScrap).multiply(BigDecimal.ONE.subtract(dynamicScrapRatio))
							.multiply(qtyDenominator).divide(qtyNumerator, unitPrecisionParam.scale,
									unitPrecisionParam.roundingMode);
				} else if (wastagerateformula.equals("B")) {
					// Formula B example with the same inputs: (25-5)*1/(1.2*2) = 8.333…, rounded
					// to the parent unit's scale.
					invFullSetQty = invQty.subtract(fixScrap).multiply(qtyDenominator)
							.divide(BigDecimal.ONE.add(dynamicScrapRatio).multiply(qtyNumerator),
									unitPrecisionParam.scale, unitPrecisionParam.roundingMode);

					wayFullSetQty = wayQty.subtract(fixScrap).multiply(qtyDenominator)
							.divide(BigDecimal.ONE.add(dynamicScrapRatio).multiply(qtyNumerator),
									unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
				}
			} else {// P B
				// All or nothing: if the child's stock meets its requirement, the parent is
				// credited with its entire new plan order quantity, otherwise zero.
				if (invQty.compareTo(data.getRequireQty()) >= 0) {
					invFullSetQty = parentData.getNewPlanOrderQty();
				}
				if (wayQty.compareTo(data.getRequireQty()) >= 0) {
					wayFullSetQty = parentData.getNewPlanOrderQty();
				}
			}
		} else {
			if ("B".equals(entryType)) {// B 情况
				if (invQty.compareTo(data.getRequireQty()) >= 0) {
					invFullSetQty = parentData.getNewPlanOrderQty();
				}
				if (wayQty.compareTo(data.getRequireQty()) >= 0) {
					wayFullSetQty = parentData.getNewPlanOrderQty();
				}
			} else {// A P 计算库存数量
				// Any type other than B, including C, uses the plain ratio, e.g. stock 10,
				// denominator 1, numerator 2 gives 5 parent sets.
				invFullSetQty = invQty.multiply(qtyDenominator)
						.divide(qtyNumerator, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);

				wayFullSetQty = wayQty.multiply(qtyDenominator)
						.divide(qtyNumerator, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
			}
		}
		// 不能为负值
		if (invFullSetQty.compareTo(BigDecimal.ZERO) < 0) {
			invFullSetQty = BigDecimal.ZERO;
		}
		if (wayFullSetQty.compareTo(BigDecimal.ZERO) < 0) {
			wayFullSetQty = BigDecimal.ZERO;
		}
		// 分支取最小值
		if (parentData.getChildInvQty() == null || parentData.getChildInvQty().compareTo(invFullSetQty) > 0) {
			parentData.setChildInvQty(invFullSetQty);
			// 每个下层子项的BOM核套数不能超过的自身的需求数量,不能为负值
			if (parentData.getRequireQty().compareTo(parentData.getInvQty().add(invFullSetQty)) < 0) {
				parentData.setInvFullSetQty(parentData.getRequireQty());
			} else {
				parentData.setInvFullSetQty(parentData.getInvQty().add(invFullSetQty));
			}
		}
		// Same minimum-and-cap rule for in-transit supply, with the parent's own part taken as
		// supply minus new plan orders.
		if (parentData.getChildWayQty() == null || parentData.getChildWayQty().compareTo(wayFullSetQty) > 0) {
			parentData.setChildWayQty(wayFullSetQty);
			// 每个下层子项的BOM核套数不能超过的自身的需求数量,不能为负值
			if (parentData.getRequireQty()
					.compareTo(parentData.getSupplyQty().subtract(parentData.getNewPlanOrderQty()).add(wayFullSetQty)) < 0) {
				parentData.setWayFullSetQty(parentData.getRequireQty());
			} else {
				parentData.setWayFullSetQty(
						parentData.getSupplyQty().subtract(parentData.getNewPlanOrderQty()).add(wayFullSetQty));
			}
		}
		// Ancestors are re-evaluated once for each leaf below them, each time using the parent's
		// current child minimum, so the root ends up reflecting every branch.
		calcTopQty(tree, parentNode);

	}

	/**
	 * Loads this run's replacement logs and, per requirement source, maps each material key to a
	 * quantity and collects the replacement materials' keys in a set.
	 */
	private void getReplaceData() {
		this.replaceMap = new HashMap<>(8);
		String selectFields = "id,sourceno,billid,billentryid,material,requireqty,repmaterial,repqty,auxpty,repauxpty,mainentryentity.entrymaterial,mainentryentity.entryqty,mainentryentity.entryauxpty,reqentryentity.entryreqmaterial,reqentryentity.entryreqqty,reqentryentity.entryrepauxpty";
		DynamicObject[] replaceLogs = BusinessDataServiceHelper.load("mrp_replace_log", selectFields,
				new QFilter[] { new QFilter("runlog", "=", ctx.getRunLog().getPkValue()) });
		// 存储替代信息，主替代、不同可替代组平替关系、可替代组内关系
		for (DynamicObject replace : replaceLogs) {
			// 替代主键
			String reqsourcebillno = "";
			if ("".equals(replace.getString("sourceno"))) {
				reqsourcebillno = replace.getString("billid") + replace.getString("billentryid");
			} else {
				reqsourcebillno = replace.getString("sourceno");
			}
			// 物料和属性
			DynamicObject material = replace.getDynamicObject("material");
			Object auxpty = replace.getDynamicObject("auxpty") == null ? Long.valueOf(0)
					: replace.getDynamicObject("auxpty").getPkValue();
			// A key is the material primary key with the auxiliary property key (or 0 when there
			// is none) appended, e.g. 1001 and 7 give "10017", or "10010" when flex property
			// matching is off.
			String key = String.valueOf(material.getPkValue())
					+ (isFlexPropMatch ? String.valueOf(auxpty) : String.valueOf("0"));
			ReplaceMaterialEntity replaceEntity = replaceMap.computeIfAbsent(reqsourcebillno, k -> {
				return new ReplaceMaterialEntity();
			});
			// Later puts for the same key in the same source overwrite earlier quantities.
			replaceEntity.getReplaceMap().put(key, replace.getBigDecimal("requireqty"));
			// 替代物料信息
			material = replace.getDynamicObject("repmaterial");
			auxpty = replace.getDynamicObject("repauxpty") == null ? Long.valueOf(0)
					: replace.getDynamicObject("repauxpty").getPkValue();
			key = String.valueOf(material.getPkValue())
					+ (isFlexPropMatch ? String.valueOf(auxpty) : String.valueOf("0"));
			replaceEntity.getReplacecSet().add(key);
			// 不同类型平替分录
			DynamicObjectCollection mainEntrys = replace.getDynamicObjectCollection("mainentryentity");
			// Entries of the main-entry collection are stored with their own quantities in the
			// same map as the main material.
			for (DynamicObject entry : mainEntrys) {
				material = entry.getDynamicObject("entrymaterial");
				auxpty = entry.getDynamicObject("entryauxpty") == null ? Long.valueOf(0)
						: entry.getDynamicObject("entryauxpty").getPkValue();
				key = String.valueOf(material.getPkValue())
						+ (isFlexPropMatch ? String.valueOf(auxpty) : String.valueOf("0"));
				replaceEntity.getReplaceMap().put(key, entry.getBigDecimal("entryqty"));
			}
			// 可替代组内平替分录
			DynamicObjectCollection replaceEntrys = replace.getDynamicObjectCollection("reqentryentity");
			// Entries of the requirement-entry collection are added to that map the same way, and
			// may overwrite keys already set above.
			for (DynamicObject entry : replaceEntrys) {
				material = entry.getDynamicObject("entryreqmaterial");
				auxpty = entry.getDynamicObject("entryrepauxpty") == null ? Long.valueOf(0)
						: entry.getDynamicObject("entryrepauxpty").getPkValue();
				key = String.valueOf(material.getPkValue())
						+ (isFlexPropMatch ? String.valueOf(auxpty) : String.valueOf("0"));
				replaceEntity.getReplaceMap().put(key, entry.getBigDecimal("entryreqqty"));
			}
		}
	}

}
