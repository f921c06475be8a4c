/*
 * Checks the home page plugin with a Runner built from a JSON seed that sets the current account
 * and the developer (ISV) mark. Each test opens "dcsplat_home" and reads the view's record, a list
 * of strings, to follow the flow: the prompt when no ISV mark is set, the registration form that
 * follows, and the closing or success message once that form closes. It also checks that the data
 * center id is stored only for a known account, and that a "code" parameter opens the push page.
 */
package kd.dcs.dcsplat.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;
import stub.runner.Runner;

class AppHomePluginTest {

    /**
     * The first %s is the account id, which is quoted inside the template. The second is put in
     * raw, so callers pass a JSON literal such as "'isvdemo'", or null, which String.format writes
     * as the word null and JSON reads as a null isv.
     */
    private static final String SEED = "{context:{userId:7,tenantCode:'t1',accountId:'%s'},"
            + "accounts:[{accountId:'acc9',accountNumber:'DC9',accountName:'dc',tenantCode:'t1'}],isv:%s}";

    private Runner runner;

    /**
     * Closes any earlier runner before building a new one, so a test that calls this twice leaves
     * only the last runner for stop() to close.
     */
    private Runner runner(String accountId, String isv) throws Exception {
        if (runner != null) {
            runner.close();
        }
        runner = new Runner(JSON.parseObject(String.format(SEED, accountId, isv)));
        return runner;
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    @Test
    void withoutIsvTheMessageLeadsToRegistration() throws Exception {
        Runner runner = runner("acc9", null);
        FormView home = runner.open("dcsplat_home", Map.of());
        // With isv null, the prompt is the first thing the page records.
        assertEquals("message: 请先以管理员身份配置开发商标识，以启用协同开发平台功能。", home.getRecord().get(0));

        // Answering OK opens the registration form modally, and it becomes runner.current().
        runner.answer(MessageBoxResult.OK);
        assertTrue(home.getRecord().contains("form: bos_isv_register (Modal)"));
        assertEquals("bos_isv_register", runner.current().getFormShowParameter().getFormId());
    }

    @Test
    void registrationClosedWithoutIsvClosesHome() throws Exception {
        Runner runner = runner("acc9", null);
        FormView home = runner.open("dcsplat_home", Map.of());
        runner.answer(MessageBoxResult.OK);
        // Closing the registration form while the isv is still null makes the home page report
        // that the platform is unusable.
        runner.current().close();
        assertTrue(home.getRecord().contains("message: 检测到系统仍未设置开发商标识，协同开发平台不可用，页面即将关闭。"));

        runner.answer(MessageBoxResult.OK);
        assertEquals("closed", home.getRecord().get(home.getRecord().size() - 1));
    }

    @Test
    void registrationClosedWithIsvShowsSuccess() throws Exception {
        Runner runner = runner("acc9", null);
        FormView home = runner.open("dcsplat_home", Map.of());
        runner.answer(MessageBoxResult.OK);
        // The isv is set before the registration form closes, so the close handler sees it and
        // records success as the last entry.
        runner.isv("isvdemo");
        runner.current().close();
        assertEquals("success: 检测到系统已经设置开发商标识。", home.getRecord().get(home.getRecord().size() - 1));
    }

    @Test
    void openingStoresTheDataCenterIdOnlyWhenTheAccountIsFound() throws Exception {
        // "other" matches no entry in accounts, which only holds acc9, so no data center id is
        // stored.
        runner("other", "'isvdemo'").open("dcsplat_home", Map.of());
        assertNull(SysParamsUtil.getDbIdUniqueId());

        FormView home = runner("acc9", "'isvdemo'").open("dcsplat_home", Map.of());
        assertEquals("acc9", SysParamsUtil.getDbIdUniqueId());
        // With the isv set and the account found, nothing is recorded: no prompt and no form.
        assertTrue(home.getRecord().isEmpty());
    }

    @Test
    void codeOpensThePushPageUnderTheCachedPageId() throws Exception {
        Runner runner = runner("acc9", "'isvdemo'");
        // An empty code opens no form.
        FormView home = runner.open("dcsplat_home", Map.of("code", ""));
        assertFalse(home.getRecord().stream().anyMatch(line -> line.startsWith("form:")));

        home = runner.open("dcsplat_home", Map.of("code", "push"));
        String pageId = home.getPageCache().get("openpushData");
        // The page id is cached under "openpushData", and the same id is used for the push page,
        // so its length can be checked here.
        assertEquals(10, pageId.length());
        assertEquals("form: dcsplat_metadatapush (MainNewTabPage, page " + pageId + ")", home.getRecord().get(0));
        assertEquals(pageId, runner.current().getFormShowParameter().getPageId());
    }
}
