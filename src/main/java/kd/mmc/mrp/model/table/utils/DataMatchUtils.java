/*
 * Finds rows in the MRP context's tables by full scans: the BOM rows of a BOM id, and the supply
 * rows that match a requirement's material and configuration code. It also provides a comparator
 * that fixes the order in which matching supplies are consumed.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 需求与供给、BOM数据的匹配
 */
public class DataMatchUtils {

    /** BOM表中该BOM（BOMID）的子项行，按BOM缓存 */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> cache, String bomId) {
        // The caller owns the cache map; a BOM with no child rows is cached as an empty list, so
        // later calls for it skip the scan.
        return cache.computeIfAbsent(bomId, k -> {
            BOMStructDataTable bom = ctx.bomDatas();
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < bom.size(); i++) {
                if (bomId.equals(String.valueOf((Object) bom.getValue(BOMField.BOMID.getName(), i)))) {
                    rows.add(i);
                }
            }
            return rows;
        });
    }

    /** 需求可用的供给：同物料、同配置号（空为0）的供给行 */
    public static List<Integer> findSupplysUtil(boolean flag, RequireRowData req, IMRPEnvProvider ctx) {
        SupplymentDataTable sups = ctx.supplyDatas();
        Long material = req.getLong(RequireField.MATERIAL.getName());
        Long code = req.getLong(RequireField.CONFIGUREDCODE.getName());
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < sups.size(); i++) {
            // Each supply value is converted with a default of 0 before Objects.equals compares it
            // to the requirement's value, so a supply without a configuration code matches a
            // requirement whose code reads 0.
            if (Objects.equals(material, MRPUtil.convert(sups.getValue(SupplyField.MATERIAL.getName(), i), 0L))
                    && Objects.equals(code, MRPUtil.convert(sups.getValue(SupplyField.CONFIGUREDCODE.getName(), i), 0L))) {
                rows.add(i);
            }
        }
        return rows;
    }

    /** 供给的使用次序：库存在先，日期早的在先，同日按行号 */
    public static class SupplySortComparator implements Comparator<Integer> {

        private final SupplymentDataTable sups;

        public SupplySortComparator(IMRPEnvProvider ctx) {
            this.sups = ctx.supplyDatas();
        }

        @Override
        public int compare(Integer a, Integer b) {
            // A missing storage flag counts as false, so such a supply sorts with the non-stock
            // ones.
            boolean stockA = MRPUtil.convert(sups.getValue(SupplyField.ISSTORAGEDATA.getName(), a), Boolean.FALSE);
            boolean stockB = MRPUtil.convert(sups.getValue(SupplyField.ISSTORAGEDATA.getName(), b), Boolean.FALSE);
            if (stockA != stockB) {
                return stockA ? -1 : 1;
            }
            // Missing dates count as 0 and so sort before dated supplies of the same storage kind.
            int cmp = Long.compare(MRPUtil.convert(sups.getValue(SupplyField.DATE.getName(), a), 0L),
                    MRPUtil.convert(sups.getValue(SupplyField.DATE.getName(), b), 0L));
            // The row index tie-break makes the order total and repeatable; e.g. two non-stock
            // supplies on the same date at rows 12 and 3 come out as 3 then 12.
            return cmp != 0 ? cmp : a.compareTo(b);
        }
    }
}
