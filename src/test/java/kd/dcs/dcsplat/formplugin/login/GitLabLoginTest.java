/*
 * Checks the GitLab login form against a seed holding one GitLab account, a secret_key system
 * parameter and a help login URL in the dcs app cache. Tests fill gituser, gitpwd and the save
 * checkbox, then click btnok, and read the record, the cached login and the saved account rows.
 * Success returns "success" and closes the form. A wrong password, a missing field, a failed save
 * or an unreachable server each leave an error text and no cached login.
 */
package kd.dcs.dcsplat.formplugin.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

class GitLabLoginTest {

    /**
     * %s is the help login URL. An empty string is used where the help label should do nothing.
     */
    private static final String SEED = "{context:{userId:7,tenantCode:'t1',accountId:'acc9'},"
            + "accounts:[{accountId:'acc9',accountNumber:'DC9',accountName:'dc',tenantCode:'t1'}],"
            + "appCache:{dcs:{loginUrl:'%s'}},sysParams:{secret_key:'k1'},"
            + "dcs:{gitlabAccounts:[{user:'dev@example.com',pwd:'pw'}]}}";

    private Runner runner;

    /**
     * Each call builds a new runner and stores it in the field, so stop() closes the last one. A
     * test that opens twice closes the first runner itself.
     */
    private FormView open(String loginUrl) throws Exception {
        runner = new Runner(JSON.parseObject(String.format(SEED, loginUrl)));
        return runner.open("dcsplat_gitlogin", Map.of());
    }

    /**
     * The save flag goes to checkboxfield, which decides whether the account is also stored in
     * dcsplat_gitlabaccount.
     */
    private void login(FormView login, String user, String pwd, boolean save) {
        login.getModel().setValue("gituser", user);
        login.getModel().setValue("gitpwd", pwd);
        login.getModel().setValue("checkboxfield", save);
        login.getControl("btnok").click();
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    @Test
    void seededAccountLogsInAndIsKeptEncrypted() throws Exception {
        FormView login = open("");
        login(login, "dev@example.com", "pw", true);
        assertEquals(List.of("returned: success", "closed"), login.getRecord());
        assertEquals("dev@example.com", AppCacheUtil.getGitLabLoginInfo().getUser());

        // Logging in a second time with the same user still leaves one row, so saving the same
        // user twice gives no second row.
        login(runner.open("dcsplat_gitlogin", Map.of()), "dev@example.com", "pw", true);
        List<DynamicObject> rows = BusinessDataServiceHelper.rows("dcsplat_gitlabaccount");
        assertEquals(1, rows.size());
        assertEquals("dev@example.com", rows.get(0).get("gituser"));
        // The stored gitpwd differs from the plain password typed in.
        assertNotEquals("pw", rows.get(0).get("gitpwd"));
    }

    @Test
    void wrongPasswordShowsTheRefusalAndStaysOpen() throws Exception {
        FormView login = open("");
        login(login, "dev@example.com", "bad", false);
        assertEquals(List.of("error: GitLab账号或密码错误。"), login.getRecord());
        // On refusal the login form stays current and is not closed.
        assertSame(login, runner.current());
        assertNull(AppCacheUtil.getGitLabLoginInfo());
    }

    @Test
    void failuresToReachTheServerOrToSaveShowTheirText() throws Exception {
        FormView login = open("");
        // With secret_key cleared, the save step fails and its error is recorded first.
        SystemParamServiceHelper.setParameter("secret_key", null);
        login(login, "dev@example.com", "pw", true);
        // Once the runner is closed, the next login cannot reach the platform. Save is off, so
        // only the connection error is added.
        runner.close();
        login(login, "dev@example.com", "pw", false);
        assertEquals(List.of("error: 保存GitLab账号失败，请联系管理员。", "error: 连接协同开发平台失败，请稍后重试。"), login.getRecord());
        assertNull(AppCacheUtil.getGitLabLoginInfo());
    }

    @Test
    void emptyAccountThenEmptyPasswordCancelTheClick() throws Exception {
        FormView login = open("");
        login(login, "", "", false);
        // A null password fails the required check in the same way the empty account did.
        login(login, "dev@example.com", null, false);
        assertEquals(List.of("error: GitLab账号必填。", "error: 密码必填"), login.getRecord());
    }

    @Test
    void helpLabelOpensTheLoginUrlWhenThereIsOne() throws Exception {
        FormView login = open("http://help/login");
        login.getControl("labelap2").click();
        assertEquals(List.of("url: http://help/login"), login.getRecord());
        runner.close();

        login = open("");
        login.getControl("labelap2").click();
        // With an empty login URL, clicking the help label records nothing.
        assertEquals(List.of(), login.getRecord());
    }
}
