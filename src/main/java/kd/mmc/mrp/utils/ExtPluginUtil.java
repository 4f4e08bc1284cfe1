package kd.mmc.mrp.utils;

/**
 * 扩展插件工具
 */
public class ExtPluginUtil {

    /**
     * 扩展点上已注册插件的代理；没有注册插件时为空（本产品未注册任何扩展插件）
     */
    public static Object getProxyPlugin(Object owner, Class<?> pluginType, String extPoint, Object args) {
        return null;
    }
}
