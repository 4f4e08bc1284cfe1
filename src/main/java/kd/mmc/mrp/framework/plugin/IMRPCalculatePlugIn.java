/*
 * Plug-in contract: setup with context, then execute, then tearDown.
 */
package kd.mmc.mrp.framework.plugin;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 净需求计算插件：每层计算后执行
 */
public interface IMRPCalculatePlugIn {

    void setup(IMRPEnvProvider ctx);

    void execute();

    void tearDown();
}
