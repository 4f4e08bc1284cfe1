// Stand-in for the Kingdee Cosmic platform (kd.bos): the key of an application's parameters (application id, organisation).
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
