/*
 * Returns an empty plug-in array for any context, so callers that loop over it run no calculate
 * plug-ins.
 */
package kd.mmc.mrp.framework.plugin;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 净需求计算插件：本产品未注册插件
 */
public class MRPMPlugInFactory {

    public static IMRPCalculatePlugIn[] createCalculatePlugins(IMRPEnvProvider ctx) {
        return new IMRPCalculatePlugIn[0];
    }
}
