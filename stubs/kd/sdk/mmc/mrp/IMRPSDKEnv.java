// Stand-in for Kingdee's MRP SDK (kd.sdk.mmc.mrp): the run environment as extension plug-ins see it.
package kd.sdk.mmc.mrp;

public interface IMRPSDKEnv {
}
