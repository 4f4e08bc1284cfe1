/*
 * Declares the column names and value types of the require, supply and BOM structure tables used
 * by a run. Require and supply fields map plain names to bill entry columns through columnName,
 * while names starting with "__" are run-time columns kept as they are; BOM and common fields are
 * never prefixed. The type of each constant is what AbstractResModelDataTable.convert coerces a
 * column's values to when rows are added, so changing a type here changes how stored values are
 * read.
 */
package kd.mmc.mrp.model.enums;

import java.math.BigDecimal;

/**
 * 运算数据表的标准字段：getName() 为表的列名，单据分录字段为 "ENTRYENTITY." + 字段名，运算过程列（__X__）为字段名本身；
 * 类型为列值的类型（日期列存毫秒数 Long）
 */
public class DefaultField {

    /**
     * IDs and dates share Long, so a date column holds epoch milliseconds rather than a Date.
     */
    private static final Class<?> T_ID = Long.class;
    private static final Class<?> T_DATE = Long.class;
    private static final Class<?> T_QTY = BigDecimal.class;
    private static final Class<?> T_INT = Integer.class;
    private static final Class<?> T_BOOL = Boolean.class;
    private static final Class<?> T_TEXT = String.class;

    /**
     * Example: QTY gives "ENTRYENTITY.QTY", while __SUPPLY_QTY__ and __IS_MERGE_ are returned
     * unchanged; only the two leading underscores are checked, not the trailing ones.
     */
    static String columnName(String name) {
        return name.startsWith("__") ? name : "ENTRYENTITY." + name;
    }

    /** 需求数据表字段 */
    public enum RequireField {
        /**
         * getName derives the column name from the constant name, so renaming a constant renames
         * its table column.
         */
        BASEUNIT(T_ID), BILLENTRYID(T_ID), BILLENTRYSEQ(T_INT), BILLID(T_ID), BILLNUMBER(T_TEXT), BILL_ENTITY(T_TEXT),
        CONFIGUREDCODE(T_ID), CPSDATE(T_DATE), DATE(T_DATE), EXCEPTIONMESSAGE(T_TEXT), EXCEPTIONNUMBER(T_TEXT), ISREPLACE(T_BOOL),
        ISREPLACEPLANMM(T_BOOL), MATERIAL(T_ID), MATERIALATTR(T_TEXT), MATERIALFLEXPROPS(T_ID), MODULEDENOMINATOR(T_QTY),
        MODULENUMERATOR(T_QTY), OPERATION(T_ID), OPERATIONDESC(T_TEXT), OPERATIONNO(T_TEXT), ORIGIN_BILLENTITY(T_TEXT),
        ORIGIN_BILLENTRYID(T_ID), ORIGIN_BILLENTRYSEQ(T_INT), ORIGIN_BILLID(T_ID), ORIGIN_BILLNUMBER(T_TEXT), PLANSCOPE(T_ID),
        PLAN_STRATEGY(T_ID), PRODUCT(T_ID), PRODUCTIONORGUNIT(T_ID), QTY(T_QTY), RECQTY(T_QTY), REPLACEPLAN(T_ID),
        REPLACEPRIORITY(T_INT), REQUIREOPERAOTR(T_ID), SUPPLYBILLID(T_ID), SUPPLYORGUNIT(T_ID), TRACKNUMBER(T_ID),
        WAREHOUSE(T_ID), WORKCENTER(T_ID), YIELD(T_QTY), __BOMID__(T_ID), __BOM_IDX__(T_INT), __BOM_VERSION__(T_ID),
        __CHILDAMTTYPE__(T_TEXT), __CHILDFIXSCRAP__(T_QTY), __DEPENDENT_UNIT_QTY__(T_QTY), __DYNAMICSCRAPFORMULA__(T_TEXT),
        __DYNAMICSCRAPRATIO__(T_QTY), __EXIST_KEYPART__(T_BOOL), __FIXSCRAP__(T_QTY), __ISONWORK__(T_BOOL),
        __IS_CALC_REQUIRE__(T_BOOL), __IS_KEYPART__(T_BOOL), __IS_MERGE_(T_BOOL), __MERGE_REQBILL_ENTRYID_(T_TEXT),
        __MERGE_REQBILL_ENTRYSEQ_(T_TEXT), __MERGE_REQBILL_ID_(T_TEXT), __MERGE_REQBILL_NUM_(T_TEXT), __MERGE_REQQTY_(T_TEXT),
        __ORDER_DATE__(T_DATE), __PARENT_BOMID__(T_ID), __PLAN_TAG__(T_ID), __PRIORITY_LEVEL__(T_INT),
        __REQUIRE_SOURCE__(T_TEXT), __SCRAPRATIO__(T_QTY), __SRC_DATE__(T_DATE), __START_DATE__(T_DATE), __SUPPLY_IDX__(T_INT),
        __SUPPLY_QTY__(T_QTY);

        private final Class<?> type;

        RequireField(Class<?> type) {
            this.type = type;
        }

        /**
         * Example: MATERIALFLEXPROPS gives "ENTRYENTITY.MATERIALFLEXPROPS", the same string
         * SupplyField.MATERIALFLEXPROPS produces, which lets code look up that column in either
         * table with one name.
         */
        public String getName() {
            return columnName(name());
        }

        public Class<?> getType() {
            return type;
        }
    }

    /** 供给数据表字段 */
    public enum SupplyField {
        BASEUNIT(T_ID), BILLENTRYID(T_ID), BILLENTRYSEQ(T_INT), BILLID(T_ID), BILLNUMBER(T_TEXT), BILL_ENTITY(T_TEXT),
        CONFIGUREDCODE(T_ID), DATE(T_DATE), ISONWORK(T_BOOL), ISSTORAGEDATA(T_BOOL), LOCATIONNAME(T_TEXT), MATERIAL(T_ID),
        MATERIALATTR(T_TEXT), MATERIALFLEXPROPS(T_ID), ORIGINQTY(T_QTY), QTY(T_QTY), STOCKLOT(T_TEXT), SUPPLANTAG(T_ID),
        SUPPLIER(T_ID), SUPPLYOPERATOR(T_ID), SUPPLYORGUNIT(T_ID), TRACKNUMBER(T_ID), WAREHOUSE(T_ID), WAREHOUSENAME(T_TEXT), YIELD(T_QTY),
        __ADJUST_FLAG__(T_INT), __ADJUST_PLAN_DATE__(T_DATE), __ADJUST_QTY__(T_QTY), __EXCEPTIONMESSAGE__(T_TEXT),
        __EXCEPTIONNUMBER__(T_TEXT), __IS_OCCUPIED__(T_BOOL), __IS_REPLACE__(T_BOOL), __PRIORITY_LEVEL__(T_INT),
        __SUPPLY_PRIORITY__(T_INT), __VIRTUAL_SUPPLY__(T_BOOL);

        private final Class<?> type;

        SupplyField(Class<?> type) {
            this.type = type;
        }

        public String getName() {
            return columnName(name());
        }

        public Class<?> getType() {
            return type;
        }
    }

    /** BOM结构表字段 */
    public enum BOMField {
        BOMID(T_ID), ORG(T_ID), MATERIAL(T_ID), CONFIGUREDCODE(T_ID), MATERIALFLEXPROPS(T_ID), CHILDMATERIAL(T_ID),
        ENTRYCONFIGUREDCODE(T_ID), ENTRYMATERIALFLEXPROP(T_ID), QTYNUMERATOR(T_QTY), QTYDENOMINATOR(T_QTY),
        CHILDVALIDDATE(T_DATE), CHILDINVALIDDATE(T_DATE), COPTYPE(T_TEXT), REPLACEPLAN(T_ID), REPLACEPRIORITY(T_INT);

        private final Class<?> type;

        BOMField(Class<?> type) {
            this.type = type;
        }

        /**
         * BOM columns use the bare constant name, e.g. CHILDMATERIAL stays "CHILDMATERIAL".
         */
        public String getName() {
            return name();
        }

        public Class<?> getType() {
            return type;
        }
    }

    /** 需求、供给数据表共有的字段 */
    public enum CommonField {
        /** 数据来源（MRP数据源）的编码 */
        __MODEL_NUMBER__(T_TEXT);

        private final Class<?> type;

        CommonField(Class<?> type) {
            this.type = type;
        }

        /**
         * The bare name "__MODEL_NUMBER__" is the column name in both the require and the supply
         * table.
         */
        public String getName() {
            return name();
        }

        public Class<?> getType() {
            return type;
        }
    }
}
