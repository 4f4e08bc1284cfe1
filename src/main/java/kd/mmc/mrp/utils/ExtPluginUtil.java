/*
 * Always yields a null plugin proxy, so every caller must handle null.
 */
package kd.mmc.mrp.utils;

/**
 * 扩展插件：本产品未注册扩展，扩展点没有实现
 */
public class ExtPluginUtil {

    /** 扩展点的插件代理，没有扩展时为 null */
    public static Object getProxyPlugin(Object owner, Class<?> pluginType, String extPoint, Object args) {
        return null;
    }
}
