/*
 * Tracks how much of one supply row has been used in a kit-completeness check. Use is kept in
 * three categories (BOM, Dep, DepSupply), and each category maps a consume key to a level key and
 * then to a quantity. Use is recorded in two phases. consume writes into pending maps and
 * pendingTotal. finish moves those quantities into the committed maps and the per-category totals,
 * and rollback discards them. getFreeQty subtracts both committed and pending use, so quantities
 * under trial already reduce what is free. Require rows are remembered under consume key + SEP +
 * level key.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 齐套：一个供给的使用统计。可用量为 min(最大可用量, 供给表中的剩余数量) 减去已使用与试算中的消耗；
 * 消耗按类别记录：BOM（需求本身及BOM展开的子项使用）、Dep（单据的用料行使用）、DepSupply（子项使用的在制单据），
 * 每类为 消耗键（首段为顶层需求行号） -> 层级键（低位码_7段路径...） -> 数量
 */
public class CPSSupplyStatNode {

    /** 消耗键、层级键、路径各段的分隔符 */
    public static final String SEP = "_";

    /**
     * The category constants are used as list indexes into consumes and pendings and as array
     * indexes into totals, so they must stay 0, 1 and 2.
     */
    static final int BOM = 0;
    static final int DEP = 1;
    static final int DEP_SUPPLY = 2;

    private final int supplyIdx;
    private BigDecimal maxQty;
    /**
     * Committed use per category; the LinkedHashMap keeps insertion order, so the visit methods
     * see consume keys in the order they were first committed.
     */
    private final List<Map<String, Map<String, BigDecimal>>> consumes = new ArrayList<>(3);
    private final List<Map<String, Map<String, BigDecimal>>> pendings = new ArrayList<>(3);
    /**
     * totals[i] stays equal to the sum of every committed quantity of category i, because finish
     * is the only place that adds to it, and it adds the same values it merges.
     */
    private final BigDecimal[] totals = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
    private BigDecimal pendingTotal = BigDecimal.ZERO;
    private final Map<String, RequireRowData> requireDatas = new HashMap<>();

    public CPSSupplyStatNode(int supplyIdx) {
        this.supplyIdx = supplyIdx;
        for (int i = 0; i < 3; i++) {
            consumes.add(new LinkedHashMap<>());
            pendings.add(new LinkedHashMap<>());
        }
    }

    public BigDecimal getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(BigDecimal maxQty) {
        this.maxQty = maxQty;
    }

    public BigDecimal getConsumeQty4BOM() {
        return totals[BOM];
    }

    public BigDecimal getConsumeQty4Dep() {
        return totals[DEP];
    }

    public BigDecimal getConsumeQty4DepSupply() {
        return totals[DEP_SUPPLY];
    }

    /** 可用量：表中剩余数量 qty（不超过最大可用量）减去已使用与试算中的消耗 */
    BigDecimal getFreeQty(BigDecimal qty) {
        // With maxQty null the table quantity is used as is. Example: maxQty 80, qty 100, totals
        // 20/10/0 and pending 5 give 80 - 35 = 45; nothing clamps the result, so it can go below
        // zero.
        BigDecimal max = maxQty == null ? qty : maxQty.min(qty);
        return max.subtract(totals[BOM]).subtract(totals[DEP]).subtract(totals[DEP_SUPPLY]).subtract(pendingTotal);
    }

    /** 试算消耗（finish 后计入使用，rollback 撤销） */
    void consume(int category, String consumeKey, String levelKey, BigDecimal qty, RequireRowData reqData) {
        // Repeated calls with the same keys add up. Consuming 3 and then 4 under the same consume
        // and level key leaves 7 pending and raises pendingTotal by 7.
        pendings.get(category).computeIfAbsent(consumeKey, k -> new LinkedHashMap<>()).merge(levelKey, qty, BigDecimal::add);
        pendingTotal = pendingTotal.add(qty);
        if (reqData != null) {
            // A later call with the same key pair replaces the stored row; a null reqData keeps
            // the earlier one.
            requireDatas.put(consumeKey + SEP + levelKey, reqData);
        }
    }

    /** 需求行（顶层需求）在低位码 llc 按路径（数量、物料、辅助属性、配置号、跟踪号、供给行、需求行）消耗 qty */
    public void setConsumeQty4BOM(int reqRowIdx, int llc, BigDecimal qty, String path, RequireRowData reqData) {
        // Example: row 5, llc 2, path "p" gives consume key "5" and level key "2_p".
        consume(BOM, String.valueOf(reqRowIdx), llc + SEP + path, qty, reqData);
    }

    /** 试算中的消耗计入使用 */
    public void finish() {
        for (int i = 0; i < 3; i++) {
            for (Map.Entry<String, Map<String, BigDecimal>> e : pendings.get(i).entrySet()) {
                Map<String, BigDecimal> levels = consumes.get(i).computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                for (Map.Entry<String, BigDecimal> l : e.getValue().entrySet()) {
                    // Pending quantities are added onto any committed quantity under the same keys
                    // rather than replacing it.
                    levels.merge(l.getKey(), l.getValue(), BigDecimal::add);
                    totals[i] = totals[i].add(l.getValue());
                }
            }
        }
        clearPending();
    }

    /** 撤销试算中的消耗 */
    void rollback() {
        for (int i = 0; i < 3; i++) {
            Map<String, Map<String, BigDecimal>> used = consumes.get(i);
            // Only pairs that were never committed lose their require row, so a pair committed in
            // an earlier finish still resolves through getRequireData.
            pendings.get(i).forEach((key, levels) -> levels.keySet().stream()
                    .filter(level -> !used.containsKey(key) || !used.get(key).containsKey(level))
                    .forEach(level -> requireDatas.remove(key + SEP + level)));
        }
        clearPending();
    }

    /**
     * Clearing the maps and resetting pendingTotal together keeps pendingTotal equal to the sum of
     * the (now empty) pending maps.
     */
    private void clearPending() {
        pendings.forEach(Map::clear);
        pendingTotal = BigDecimal.ZERO;
    }

    public void visitConsume4Deps(BiConsumer<String, Map<String, BigDecimal>> visitor) {
        consumes.get(DEP).forEach(visitor);
    }

    public void visitConsume4BOMs(BiConsumer<String, Map<String, BigDecimal>> visitor) {
        consumes.get(BOM).forEach(visitor);
    }

    public void visitConsumeQty4DepSupplys(BiConsumer<String, Map<String, BigDecimal>> visitor) {
        consumes.get(DEP_SUPPLY).forEach(visitor);
    }

    /** 按该消耗键、层级键消耗的需求行；没有时为空 */
    public RequireRowData getRequireData(String consumeKey, String levelKey) {
        // Lookups use the same key joining as consume, so level keys given here must include the
        // llc prefix.
        return requireDatas.get(consumeKey + SEP + levelKey);
    }

    @Override
    public String toString() {
        return "CPSSupplyStatNode[" + supplyIdx + ", max " + maxQty + ", used " + totals[BOM] + "/" + totals[DEP] + "/" + totals[DEP_SUPPLY] + "]";
    }
}
