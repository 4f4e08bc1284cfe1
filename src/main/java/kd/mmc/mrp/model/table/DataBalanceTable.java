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
        private final List<RowData> supplys = new ArrayList<>();
        private final List<BigDecimal> supplyQtys = new ArrayList<>();
        private BigDecimal rQty = BigDecimal.ZERO;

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
    }

    private final List<RSMapping> mappings = new ArrayList<>();

    public List<RSMapping> getMappings() {
        return mappings;
    }

    public void clear() {
        mappings.clear();
    }
}
