package kd.mmc.mrp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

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
}
