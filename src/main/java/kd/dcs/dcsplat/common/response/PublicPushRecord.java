/*
 * Extends the private push record with tenant, domain and deploy status for a public-cloud push,
 * so code that takes a PrivatePushRecord also accepts one of these.
 */
package kd.dcs.dcsplat.common.response;

/**
 * 公有云推送记录：私有云推送记录的各项，另含租户、域名及部署状态
 */
public class PublicPushRecord extends PrivatePushRecord {

    private String tenant;

    private String domain;

    /**
     * Kept apart from the inherited push status; neither one is checked.
     */
    private String deployStatus;

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDeployStatus() {
        return deployStatus;
    }

    public void setDeployStatus(String deployStatus) {
        this.deployStatus = deployStatus;
    }
}
