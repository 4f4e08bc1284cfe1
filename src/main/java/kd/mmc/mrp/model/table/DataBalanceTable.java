/*
 * Records balance results as mappings from a require to the supplies it used, plus a cursor:
 * callers append through getMappings, read getUnVisitedMappings, then call finish so the next read
 * returns only newer mappings; clear resets both.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 供需平衡结果：每个需求一条对应，记录它使用的供给及数量、未满足的数量
 */
public class DataBalanceTable {

    /** 需求与供给的对应 */
    public static class RSMapping {

        private final RequireRowData require;
        /**
         * supplys and supplyQtys are parallel lists kept aligned only by addSupply, so index i of
         * one matches index i of the other.
         */
        private final List<RowData> supplys = new ArrayList<>();
        private final List<BigDecimal> supplyQtys = new ArrayList<>();
        private BigDecimal rQty = BigDecimal.ZERO;
        private boolean exceptionData;
        private List<Object> poList;

        public RSMapping(RequireRowData require) {
            this.require = require;
        }

        public RequireRowData getRequire() {
            return require;
        }

        public List<RowData> getSupplys() {
            return supplys;
        }

        /** 各供给被本需求使用的数量 */
        public List<BigDecimal> getSupplyQtys() {
            // With no supplies a new empty list is returned, so adding to it does not reach the
            // mapping.
            return supplys.isEmpty() ? new ArrayList<>() : supplyQtys;
        }

        public void addSupply(RowData supply, BigDecimal qty) {
            supplys.add(supply);
            supplyQtys.add(qty);
        }

        /** 没有供给满足的数量 */
        public BigDecimal getrQty() {
            return rQty;
        }

        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        /** 异常数据的对应（平衡未标记异常时为否） */
        public boolean isExceptionData() {
            return exceptionData;
        }

        /** 为本需求创建的计划订单；没有时为空 */
        public List<Object> getPoList() {
            return poList;
        }
    }

    private final List<RSMapping> mappings = new ArrayList<>();
    /** 已处理（finish）的对应数 */
    private int visited;

    public List<RSMapping> getMappings() {
        return mappings;
    }

    public void clear() {
        mappings.clear();
        visited = 0;
    }

    /** 上次 finish 之后的对应 */
    public List<RSMapping> getUnVisitedMappings() {
        // Example: after finish with three mappings visited is 3, and two more appended come back
        // as a copy. Removing mappings below visited would make subList throw.
        return new ArrayList<>(mappings.subList(visited, mappings.size()));
    }

    /** 现有的对应都已处理 */
    public void finish() {
        visited = mappings.size();
    }
}
