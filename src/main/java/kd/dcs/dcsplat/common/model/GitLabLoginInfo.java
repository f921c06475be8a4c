/*
 * Holds a GitLab account and password as plain properties, with no logic.
 */
package kd.dcs.dcsplat.common.model;

/**
 * GitLab登录信息：账号（邮箱）及密码
 */
public class GitLabLoginInfo {

    private String user;

    private String pwd;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
