package kd.mmc.mrp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * MRP运算工具类
 */
public class MRPUtil {

    /**
     * 是否通过消息队列与计算节点交互（系统配置mrp.calc.byMQ，缺省为是）
     */
    public static boolean isByMQ() {
        return !"false".equalsIgnoreCase(System.getProperty("mrp.calc.byMQ"));
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static Set<Long> setStringParseLong(Collection<String> values) {
        Set<Long> ids = new HashSet<>();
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
}
