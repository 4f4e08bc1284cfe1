package kd.mmc.mrp.model.table.res;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.struct.ReplaceStruct;

/**
 * BOM结构表：每个BOM分录一行（父项、子项、用量分子分母、生效失效日期、组织、替代方案及优先级），
 * 以及低位码（物料的最长层级路径）与替代结构
 */
public class BOMStructDataTable extends AbstractResModelDataTable {

    /** 低位码的最大层级 */
    private static final int MAX_LLC = 99;

    private static final String BOM_SELECT = "id, createorg, materialid, configuredcode, entryentity.entrymaterialid,"
            + " entryentity.entryqtynumerator, entryentity.entryqtydenominator, entryentity.entryvaliddate,"
            + " entryentity.entryinvaliddate, entryentity.entryreplaceplan, entryentity.entryreplacepriority";

    private final IMRPEnvProvider ctx;
    private final List<Set<String>> llc = new ArrayList<>();
    private final Map<String, ReplaceStruct> mainMaterialGroup = new LinkedHashMap<>();
    private final Map<String, String> materialReplaceGroup = new HashMap<>();
    private final Map<String, Object> shareCache = new HashMap<>();

    public BOMStructDataTable(IMRPEnvProvider ctx) {
        this.ctx = ctx;
        for (BOMField f : BOMField.values()) {
            addColumn(f.getName(), f.getType());
        }
    }

    /** 加载满足条件的BOM（pdm_mftbom）分录，返回行数 */
    public int load(QFilter[] filters) {
        int count = 0;
        for (DynamicObject bom : QueryServiceHelper.query("pdm_mftbom", BOM_SELECT, filters)) {
            if (bom.getLong("entryentity.entrymaterialid") == 0L) {
                continue;
            }
            Object[] row = newRow();
            row[colIdx.get(BOMField.BOMID.getName())] = bom.get("id");
            row[colIdx.get(BOMField.ORG.getName())] = bom.get("createorg");
            row[colIdx.get(BOMField.MATERIAL.getName())] = bom.get("materialid");
            row[colIdx.get(BOMField.CONFIGUREDCODE.getName())] = bom.get("configuredcode");
            row[colIdx.get(BOMField.CHILDMATERIAL.getName())] = bom.get("entryentity.entrymaterialid");
            row[colIdx.get(BOMField.QTYNUMERATOR.getName())] = bom.get("entryentity.entryqtynumerator");
            row[colIdx.get(BOMField.QTYDENOMINATOR.getName())] = bom.get("entryentity.entryqtydenominator");
            row[colIdx.get(BOMField.CHILDVALIDDATE.getName())] = bom.get("entryentity.entryvaliddate");
            row[colIdx.get(BOMField.CHILDINVALIDDATE.getName())] = bom.get("entryentity.entryinvaliddate");
            row[colIdx.get(BOMField.REPLACEPLAN.getName())] = bom.get("entryentity.entryreplaceplan");
            row[colIdx.get(BOMField.REPLACEPRIORITY.getName())] = bom.get("entryentity.entryreplacepriority");
            addRow(row);
            count++;
        }
        return count;
    }

    public List<Set<String>> getLLC() {
        return llc;
    }

    public Map<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }

    public Map<String, Object> getShareCache() {
        return shareCache;
    }

    /**
     * BOM共享设置：本产品的BOM由创建组织使用，不设共享，没有需要刷新的共享结构
     */
    public void batchRefreshShareSettings() {
        shareCache.clear();
    }

    /**
     * 按需求来源中的配置号-生产组织（getRequireConfigKey 缓存）追加配置BOM
     */
    public void genOrderBomByConfig() {
        String json = MRPCacheManager.getInst().getSubDataMap(ctx, MRPRuntimeConsts.getRequireConfigKey(ctx.getMRPContextId()))
                .get(MRPRuntimeConsts.getDataKey(null, null, ""));
        if (json == null) {
            return;
        }
        for (String pair : JSON.parseArray(json, String.class)) {
            String[] configAndOrg = pair.split("-");
            load(new QFilter[] { new QFilter("configuredcode", "=", Long.valueOf(configAndOrg[0])),
                    new QFilter("createorg", "=", Long.valueOf(configAndOrg[1])) });
        }
    }

    /**
     * 计算低位码：物料的低位码为从顶层父项（0）起的最长路径；指定物料时只计算这些物料及其下级；
     * 替代时同一替代方案的物料取其中最大的低位码；BOM循环嵌套或超过最大层级时报错
     */
    public void refreshLLC(boolean isReplace, Set<String> materialIds) {
        Map<String, Set<String>> children = new LinkedHashMap<>();
        int parentIdx = colIdx.get(BOMField.MATERIAL.getName());
        int childIdx = colIdx.get(BOMField.CHILDMATERIAL.getName());
        for (Object[] row : srcDatas.getDatas()) {
            String child = String.valueOf(row[childIdx]);
            children.computeIfAbsent(String.valueOf(row[parentIdx]), k -> new HashSet<>()).add(child);
            children.computeIfAbsent(child, k -> new HashSet<>());
        }
        Set<String> scope = children.keySet();
        if (materialIds != null && !materialIds.isEmpty()) {
            scope = new HashSet<>();
            Deque<String> todo = new ArrayDeque<>(materialIds);
            while (!todo.isEmpty()) {
                String m = todo.poll();
                if (children.containsKey(m) && scope.add(m)) {
                    todo.addAll(children.get(m));
                }
            }
        }
        Map<String, Integer> levels = new HashMap<>();
        scope.forEach(m -> levels.put(m, 0));
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String parent : scope) {
                for (String child : children.get(parent)) {
                    int level = levels.get(parent) + 1;
                    if (level > levels.get(child)) {
                        if (level > MAX_LLC) {
                            throw new MRPBizException(Errors.getOverflowMaxLlc());
                        }
                        levels.put(child, level);
                        changed = true;
                    }
                }
            }
            if (isReplace) {
                for (ReplaceStruct group : mainMaterialGroup.values()) {
                    int max = group.getMaterials().stream().mapToInt(m -> levels.getOrDefault(m, -1)).max().orElse(-1);
                    for (String m : group.getMaterials()) {
                        if (levels.containsKey(m) && levels.get(m) < max) {
                            levels.put(m, max);
                            changed = true;
                        }
                    }
                }
            }
        }
        llc.clear();
        levels.forEach((m, level) -> {
            while (llc.size() <= level) {
                llc.add(new HashSet<>());
            }
            llc.get(level).add(m);
        });
    }

    /**
     * 构建替代结构：同一替代方案的子项为一组，主料为替代优先级最小的物料
     */
    public void initReplaceInfo(boolean isFlexPropMatch) {
        Map<String, Map<String, Integer>> groups = new LinkedHashMap<>();
        int planIdx = colIdx.get(BOMField.REPLACEPLAN.getName());
        int priorityIdx = colIdx.get(BOMField.REPLACEPRIORITY.getName());
        int childIdx = colIdx.get(BOMField.CHILDMATERIAL.getName());
        for (Object[] row : srcDatas.getDatas()) {
            if (row[planIdx] != null && (Long) row[planIdx] != 0L) {
                Integer priority = row[priorityIdx] == null ? 0 : (Integer) row[priorityIdx];
                groups.computeIfAbsent(String.valueOf(row[planIdx]), k -> new HashMap<>())
                        .merge(String.valueOf(row[childIdx]), priority, Math::min);
            }
        }
        mainMaterialGroup.clear();
        groups.forEach((plan, materials) -> {
            List<String> ordered = new ArrayList<>(materials.keySet());
            ordered.sort(Comparator.comparing(materials::get));
            mainMaterialGroup.put(plan, new ReplaceStruct(plan, ordered));
        });
    }

    /** 替代时相关需求按物料找到其替代方案 */
    public void initDependentReqStruct(IMRPEnvProvider ctx) {
        materialReplaceGroup.clear();
        mainMaterialGroup.forEach((plan, group) -> group.getMaterials().forEach(m -> materialReplaceGroup.put(m, plan)));
    }

    /** 有需求的物料（计算时写入） */
    private final Set<String> requireMaterials = new HashSet<>();

    /** 有需求的物料：运算中直接修改的集合 */
    public Set<String> getRequireMaterials() {
        return requireMaterials;
    }
}
