package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * MRP运算工具类
 */
public class MRPUtil {

    /**
     * 是否通过消息队列与计算节点交互（系统配置mrp.calc.byMQ，缺省为是）
     */
    public static boolean isByMQ() {
        // Only the text "false", in any letter case, turns MQ off. An absent property or any other
        // value means true.
        return !"false".equalsIgnoreCase(System.getProperty("mrp.calc.byMQ"));
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 值转为缺省值的类型（Long、Integer、BigDecimal、Boolean、String）；值为空时取缺省值
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        // A null value gives the default. A null default returns the value unconverted. A value
        // already of the default's class is returned as it is.
        if (value == null || defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return value == null ? defaultValue : (T) value;
        }
        String text = value.toString().trim();
        // A String default receives the trimmed text, even when that text is empty.
        if (defaultValue instanceof String) {
            return (T) text;
        }
        if (text.isEmpty()) {
            return defaultValue;
        }
        Object ret;
        if (defaultValue instanceof Boolean) {
            // "1" or "true" (any letter case) is true. Every other text is false.
            ret = "1".equals(text) || Boolean.parseBoolean(text);
        } else if (defaultValue instanceof Long) {
            // The text is parsed through BigDecimal, so "12.0" and "1E3" convert and fractions are
            // truncated. Non-numeric text throws NumberFormatException.
            ret = new BigDecimal(text).longValue();
        } else if (defaultValue instanceof Integer) {
            ret = new BigDecimal(text).intValue();
        } else if (defaultValue instanceof BigDecimal) {
            ret = new BigDecimal(text);
        } else {
            // For any other default type, the value is returned unconverted.
            ret = value;
        }
        return (T) ret;
    }

    public static Set<Long> setStringParseLong(Collection<String> values) {
        Set<Long> ids = new HashSet<>();
        // Long.valueOf throws on a null or non-numeric string. Duplicate values collapse into one.
        values.forEach(v -> ids.add(Long.valueOf(v)));
        return ids;
    }

    /** 运算数据写入缓存时每批的行数 */
    public static int getCacheSplitSize() {
        return 10000;
    }

    /** 当天零点 */
    public static Date normalize(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        OrgBasedCalendarModel.nomalize(cal);
        return cal.getTime();
    }

    /** 运算环境的副本：共用运算的服务、缓存与BOM，需求、供给数据表与平衡结果各自独立 */
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        // The cast holds only for KDCloudMRPEnv. Any other provider throws ClassCastException.
        return ((KDCloudMRPEnv) ctx).clone();
    }

    /** 数量转为BigDecimal，为空时为0 */
    public static BigDecimal toBigDecimal(Object value) {
        return convert(value, BigDecimal.ZERO);
    }

    /** 异常信息截为明细字段的长度（255） */
    public static String subExceptionMsg(String msg) {
        // Longer text keeps its first 255 characters. null is returned as null.
        return msg == null || msg.length() <= 255 ? msg : msg.substring(0, 255);
    }

    /** 计量单位的精度与舍入方式（bd_measureunits：precision，precisionaccount 1 四舍五入、2 舍位、3 进位） */
    public static UnitPrecisionParam getUnitPrecisionParam(Long unitId, IMRPEnvProvider ctx) {
        UnitPrecisionParam param = new UnitPrecisionParam();
        // A null id skips the query, and an id that is not found also keeps the defaults of 10
        // places and HALF_UP.
        DynamicObject unit = unitId == null ? null
                : QueryServiceHelper.queryOne("bd_measureunits", "precision,precisionaccount", new QFilter[] { new QFilter("id", "=", unitId) });
        if (unit != null) {
            param.scale = unit.getInt("precision");
            String account = unit.getString("precisionaccount");
            // Any precisionaccount other than "2" or "3" rounds HALF_UP.
            param.roundingMode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        }
        return param;
    }

    /** 计量单位的精度（小数位数）与舍入方式；没有单位时 10 位、四舍五入 */
    public static class UnitPrecisionParam {
        public int scale = 10;
        public RoundingMode roundingMode = RoundingMode.HALF_UP;
    }

    /** 取Map中的长整数，为空时为0 */
    public static Long getLong(Map<String, Object> map, String key) {
        return convert(map.get(key), 0L);
    }

    /** 取Map中的整数，为空时为0 */
    public static Integer getInt(Map<String, Object> map, String key) {
        return convert(map.get(key), 0);
    }

    /**
     * 需求行对应的供给行（findSupply），或供给行对应的需求行：同一单据分录、同一物料的在制单据；没有时为 -1
     */
    public static Integer findSupOrReqIndex(IMRPEnvProvider ctx, boolean findSupply, int rowIdx) {
        AbstractResModelDataTable from = findSupply ? ctx.requireDatas() : ctx.supplyDatas();
        AbstractResModelDataTable to = findSupply ? ctx.supplyDatas() : ctx.requireDatas();
        String entryCol = RequireField.BILLENTRYID.getName();
        String materialCol = RequireField.MATERIAL.getName();
        Object entryId = from.getValue(entryCol, rowIdx);
        Object material = from.getValue(materialCol, rowIdx);
        // A null entry id never matches. The first match wins. Material is compared with
        // Objects.equals, so two nulls count as equal.
        for (int i = 0; entryId != null && i < to.size(); i++) {
            if (entryId.equals(to.getValue(entryCol, i)) && Objects.equals(material, to.getValue(materialCol, i))) {
                return i;
            }
        }
        return -1;
    }

    /** 除法，按计量单位的精度舍入；除数为0时为0 */
    public static BigDecimal divide(IMRPEnvProvider ctx, Object unit, BigDecimal dividend, BigDecimal divisor) {
        // A zero divisor gives 0 instead of an ArithmeticException. For example, with precision 2
        // and HALF_UP, 10 / 3 = 3.33.
        if (divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        UnitPrecisionParam p = getUnitPrecisionParam(unit == null ? null : convert(unit, 0L), ctx);
        return dividend.divide(divisor, p.scale, p.roundingMode);
    }

    /** 乘法，按计量单位的精度舍入 */
    public static BigDecimal multiply2(IMRPEnvProvider ctx, Object unit, BigDecimal a, BigDecimal b) {
        UnitPrecisionParam p = getUnitPrecisionParam(unit == null ? null : convert(unit, 0L), ctx);
        // After rounding, trailing zeros are stripped, which divide does not do. For example, 2.50
        // x 2 at scale 2 gives 5.00, which becomes 5.
        return a.multiply(b).setScale(p.scale, p.roundingMode).stripTrailingZeros();
    }

    /** 良率：reverse 为否时数量按良率放大（数量 / 良率），为是时还原（数量 x 良率）；良率为空或0时不变 */
    public static BigDecimal calcYield(BigDecimal yield, Object unit, BigDecimal qty, IMRPEnvProvider ctx, boolean reverse) {
        // A yield of null, 0 or 1 returns the same qty. Otherwise qty 90 with yield 0.9 becomes
        // 100, and reverse turns 100 back into 90.
        if (yield == null || yield.signum() == 0 || yield.compareTo(BigDecimal.ONE) == 0) {
            return qty;
        }
        return reverse ? multiply2(ctx, unit, qty, yield) : divide(ctx, unit, qty, yield);
    }

    /** 供给的启用：本产品的供给没有启用日期，都可使用，列表不变 */
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTable,
            List<Integer> supplyIdxs, RequireRowData req) {
    }
}
