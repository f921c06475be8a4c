/*
 * Base of the platform's request types, holding the context every call carries: the data center
 * number, id, name and unique id, the GitLab account and password, user id and name, tenant,
 * domain, product type and isv code. Subclasses add their own fields, and several offer a
 * constructor that passes to the protected copy constructor, so a new request can reuse the
 * context of an incoming one.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 协同开发平台请求的公共信息：数据中心、GitLab账号、开发商标识、当前用户、租户及域名
 */
public class RequestBody {

    private String dbNumber;

    private String dbId;

    private String dbName;

    private String gitAccount;

    private String gitPassword;

    /**
     * Primitive long, so an unset user id reads as 0, not null.
     */
    private long userId;

    private String userName;

    private String tenant;

    private String domain;

    private String dbUniqueId;

    private String productType;

    private String isvCode;

    public RequestBody() {
    }

    /**
     * 复制公共请求信息，src为空时不复制
     */
    protected RequestBody(RequestBody src) {
        // With a null src nothing is assigned, leaving every String null and userId 0, the same
        // state the no-arg constructor gives.
        if (src != null) {
            // The copy is a plain assignment of the twelve inherited fields, the git password
            // included; fields declared in subclasses are never touched and must be set by the
            // caller.
            this.dbNumber = src.dbNumber;
            this.dbId = src.dbId;
            this.dbName = src.dbName;
            this.gitAccount = src.gitAccount;
            this.gitPassword = src.gitPassword;
            this.userId = src.userId;
            this.userName = src.userName;
            this.tenant = src.tenant;
            this.domain = src.domain;
            this.dbUniqueId = src.dbUniqueId;
            this.productType = src.productType;
            this.isvCode = src.isvCode;
        }
    }

    public String getDbNumber() {
        return dbNumber;
    }

    public void setDbNumber(String dbNumber) {
        this.dbNumber = dbNumber;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getGitAccount() {
        return gitAccount;
    }

    public void setGitAccount(String gitAccount) {
        this.gitAccount = gitAccount;
    }

    public String getGitPassword() {
        return gitPassword;
    }

    public void setGitPassword(String gitPassword) {
        this.gitPassword = gitPassword;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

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

    public String getDbUniqueId() {
        return dbUniqueId;
    }

    public void setDbUniqueId(String dbUniqueId) {
        this.dbUniqueId = dbUniqueId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getIsvCode() {
        return isvCode;
    }

    public void setIsvCode(String isvCode) {
        this.isvCode = isvCode;
    }
}
