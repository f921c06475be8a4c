/*
 * Tests the project management page: opening it, GitLab login and logout, relating and unlinking
 * projects, its outward links and the ISV consistency check. `open` replaces any running runner
 * with one started on a given seed and user, so one test can try several seeds. Assertions compare
 * three things: the page's entry rows (`numbers`), the `dcsplat_linkproject` entity rows
 * (`linkedProjects`), and the seed's `dcs.links` statuses, along with values in `AppCacheUtil`.
 */
package kd.dcs.dcsplat.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

/** The project management page: opening, login, relating and unlinking projects, links, and the ISV check. */
class LinkProjectPluginTest {

    private Runner runner;

    @AfterEach
    void stop() {
        runner.close();
    }

    private FormView open(JSONObject seed, String user) throws Exception {
        // Tests call `open` several times, and `@AfterEach` closes only the last runner. Each
        // earlier one is closed here before it is replaced.
        if (runner != null) {
            runner.close();
        }
        runner = ProjectSeed.start(seed, user);
        return ProjectSeed.page(runner);
    }

    private static List<String> numbers(FormView view) {
        List<String> numbers = new ArrayList<>();
        // Collects the `number` column of the page's entry grid in row order, so assertions check
        // both membership and order.
        view.getModel().getEntryEntity("entryentity").forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }

    private static List<Object> linkedProjects() {
        List<Object> projects = new ArrayList<>();
        // Reads the stored link rows straight from the entity service, which shows what the page
        // persisted rather than what it displays.
        BusinessDataServiceHelper.rows("dcsplat_linkproject").forEach(row -> projects.add(row.get("project")));
        return projects;
    }

    @Test
    void openingFillsTheHeaderAndDropsRefusedLinks() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // Marking link 1 as refused makes opening tip about it and delete it, leaving only P1 on
        // the page and only 101 in the link entity.
        seed.getJSONObject("dcs").getJSONArray("links").getJSONObject(1).put("linkStatus", "refuse");
        FormView page = open(seed, "dev@x.com");
        assertTrue(page.getRecord().contains("tip: 当前项目“P2”已经被拒绝关联或解除关联，记录即将删除。"));
        assertEquals(List.of("P1"), numbers(page));
        assertEquals(List.of("101"), linkedProjects());
        assertEquals(List.of("isv1", "acc1", "dc one", "dev@x.com"), List.of(page.getModel().getValue("isvcode"),
            page.getModel().getValue("datacenterid"), page.getModel().getValue("datacentername"), page.getModel().getValue("gitlabuser")));
        // Opening caches the link list as JSON under `link_project_list`. Because the user is
        // already logged in, the login button is hidden.
        assertTrue(AppCacheUtil.getValue("link_project_list", String.class).contains("\"projectNumber\":\"P1\""));
        assertEquals(Boolean.FALSE, page.getVisible("login"));

        // Corrupting the cached GitLab password makes the next refresh fail with the account
        // error.
        AppCacheUtil.getGitLabLoginInfo().setPwd("bad");
        runner.play("item toolbarap refresh");
        assertTrue(page.getRecord().contains("error: GitLab账号或密码错误。"));

        seed = ProjectSeed.seed();
        // A link with status `remove` is dropped the same way, this time leaving P2.
        seed.getJSONObject("dcs").getJSONArray("links").getJSONObject(0).put("linkStatus", "remove");
        assertEquals(List.of("P2"), numbers(open(seed, "dev@x.com")));
    }

    @Test
    void eachInitialStatusHasItsPath() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // In a production environment the page shows a blocking message at record index 2, and
        // confirming it closes the page.
        seed.put("productEnv", true);
        FormView page = open(seed, "dev@x.com");
        assertEquals("message: 生产环境禁止编辑元数据等定制开发操作，请使用非生产环境关联协同项目。", page.getRecord().get(2));
        runner.answer(MessageBoxResult.OK);
        assertTrue(page.getRecord().contains("closed"));

        seed = ProjectSeed.seed();
        // Without an ISV the page asks for one and opens the ISV register dialog. Closing that
        // dialog unset leads to a final message and the page closing.
        seed.put("isv", null);
        page = open(seed, "dev@x.com");
        runner.answer(MessageBoxResult.OK);
        runner.current().close();
        runner.answer(MessageBoxResult.OK);
        assertTrue(page.getRecord().containsAll(List.of("message: 请先以管理员身份登录并配置开发商标识，以启用协同开发平台。",
            "form: bos_isv_register (Modal)", "message: 检测到系统仍未设置开发商标识，协同开发平台不可用，页面即将关闭。", "closed")));
        // Setting the ISV before the register dialog closes lets the page continue, report success
        // and load P1 and P2.
        page = open(seed, "dev@x.com");
        runner.answer(MessageBoxResult.OK);
        runner.isv("isv1");
        runner.current().close();
        assertTrue(page.getRecord().contains("success: 检测到系统已经设置开发商标识。"));
        assertEquals(List.of("P1", "P2"), numbers(page));

        // With no user logged in, opening ends by showing the GitLab login modal.
        page = open(ProjectSeed.seed(), null);
        assertEquals("form: dcsplat_gitlogin (Modal)", page.getRecord().get(page.getRecord().size() - 1));

        seed = ProjectSeed.seed();
        // A context account id that differs from the data center's fails initialisation with an
        // error and leaves the grid empty.
        seed.getJSONObject("context").put("accountId", "other");
        page = open(seed, null);
        assertTrue(page.getRecord().contains("error: 初始化异常：数据中心唯一标识初始化失败，。"));
        assertTrue(numbers(page).isEmpty());
    }

    @Test
    void loggingInOffersLinkableProjectsAndLoggingOutAsksFirst() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // With no stored links, a successful login opens the project picker with an auto-detect
        // tip, offering P3 and P4.
        seed.getJSONObject("entities").put("dcsplat_linkproject", new JSONArray());
        FormView page = open(seed, null);
        FormView login = runner.current();
        login.getModel().setValue("gituser", "dev@x.com");
        login.getModel().setValue("gitpwd", "pw");
        login.getControl("btnok").click();
        FormView select = runner.current();
        assertTrue(page.getRecord().contains("form: dcsplat_selectproject \"选择关联项目\" (Modal)"));
        assertEquals(List.of("tip: text 系统已自动检测可关联项目，也可以点击\"关联项目\"按钮进行关联。", "visible tip = true"), select.getRecord());
        assertEquals(List.of("P3", "P4"), numbers(select));
        select.close();

        // Logout asks for confirmation first. Yes clears the cached login and reopens the GitLab
        // login form.
        page.getControl("logout").click();
        assertEquals("confirm: 确认退出当前GitLab账号？ [Yes, No]", page.getRecord().get(page.getRecord().size() - 1));
        runner.answer(MessageBoxResult.Yes);
        assertNull(AppCacheUtil.getGitLabLoginInfo());
        assertEquals("dcsplat_gitlogin", runner.current().getFormShowParameter().getFormId());
    }

    @Test
    void relatingSavesANumberedLinkAndPointsToDcsForApproval() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // Gives the seed project at index 3 a part scope limited to one cloud. Relating P4 then
        // does not clash with P1, where in `controlScopesMustNotOverlap` it is refused.
        ProjectSeed.project(seed, 3).put("controlScope", "part");
        ProjectSeed.project(seed, 3).put("limitClouds", JSONArray.parseArray("[{limitCloudNumber:'fi',limitCloudName:'FI'}]"));
        FormView page = open(seed, "dev@x.com");
        runner.play("item toolbarap relateproject");
        FormView select = runner.current();
        // Confirming with nothing ticked hides the picker's tip and shows the pick-one tip
        // instead.
        select.getControl("btnok").click();
        assertEquals(List.of("visible tip = false", "tip: 请至少勾选一个项目。"), select.getRecord());
        runner.play("select entryentity 0");
        select.getControl("btnok").click();
        // The first relate adds P3 without any confirm dialog.
        assertEquals(List.of("P1", "P2", "P3"), numbers(page));
        assertFalse(page.getRecord().stream().anyMatch(line -> line.startsWith("confirm:")));

        runner.play("item toolbarap relateproject");
        runner.play("select entryentity 0");
        runner.current().getControl("btnok").click();
        // Relating P4 leaves its link pending, so the page offers a confirm that either opens the
        // DCS URL or closes.
        assertEquals("confirm: 申请关联成功。请检查项目的关联状态，状态为“已关联”时可正常使用。若状态为“待确认”，请前往DCS (http://dcs) 使用“项目管理员”账号确认关联。"
            + " [Yes=前往DCS, Cancel=关闭]", page.getRecord().get(page.getRecord().size() - 1));
        runner.answer(MessageBoxResult.Yes);
        assertEquals("url: http://dcs", page.getRecord().get(page.getRecord().size() - 1));
        // Both relates add entity rows (103 and 104). The fourth row carries bill number LP002,
        // and the seed records the links as related and pending.
        assertEquals(List.of("101", "102", "103", "104"), linkedProjects());
        assertEquals("LP002", BusinessDataServiceHelper.rows("dcsplat_linkproject").get(3).get("billno"));
        JSONArray links = seed.getJSONObject("dcs").getJSONArray("links");
        assertEquals(List.of("related", "pending"), List.of(links.getJSONObject(2).get("linkStatus"), links.getJSONObject(3).get("linkStatus")));
        assertEquals("pending", page.getModel().getEntryEntity("entryentity").get(3).get("prostatus"));
    }

    /** Relates the candidate with this project number; answers the page's last line. */
    private String relate(JSONObject seed, String number) throws Exception {
        FormView page = open(seed, "dev@x.com");
        runner.play("item toolbarap relateproject");
        FormView select = runner.current();
        runner.play("select entryentity " + numbers(select).indexOf(number));
        select.getControl("btnok").click();
        return page.getRecord().get(page.getRecord().size() - 1);
    }

    @Test
    void controlScopesMustNotOverlap() throws Exception {
        // In the default seed P4 is refused because P1 is already linked. Widening P1's scope to
        // `all` blocks P3 as well.
        String linked = "error: 当前数据中心已经与项目“P1”申请关联，请先解除关联后再申请关联其他项目。";
        assertEquals(linked, relate(ProjectSeed.seed(), "P4"));

        JSONObject seed = ProjectSeed.seed();
        ProjectSeed.project(seed, 0).put("controlScope", "all");
        assertEquals(linked, relate(seed, "P3"));

        seed = ProjectSeed.seed();
        // Adding `crm` to P3's clouds makes its scope overlap an existing link. The error names
        // the cloud, and nothing is saved: links stay at 2 and entity rows at 101 and 102.
        ProjectSeed.project(seed, 2).getJSONArray("limitClouds").add(JSONObject.parseObject("{limitCloudNumber:'crm',limitCloudName:'CRM'}"));
        assertEquals("error: 当前选择的项目和已关联项目的管控范围冲突（冲突云编码：crm；名称：CRM）。", relate(seed, "P3"));
        assertEquals(2, seed.getJSONObject("dcs").getJSONArray("links").size());
        assertEquals(List.of("101", "102"), linkedProjects());

        seed = ProjectSeed.seed();
        // With no existing links at all, P4 relates and becomes the only entity row.
        seed.getJSONObject("entities").put("dcsplat_linkproject", new JSONArray());
        seed.getJSONObject("dcs").put("links", new JSONArray());
        relate(seed, "P4");
        assertEquals(List.of("104"), linkedProjects());
    }

    @Test
    void unlinkingAsksAndRemovesTheLinkEverywhere() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        FormView page = open(seed, "dev@x.com");
        // `select entryentity` without an index clears the selection, so unlinking tips to pick a
        // project.
        runner.play("select entryentity");
        runner.play("item toolbarap cancelrelate");
        assertEquals("tip: 请选择一个项目。", page.getRecord().get(page.getRecord().size() - 1));
        runner.play("select entryentity 0");
        runner.play("item toolbarap cancelrelate");
        assertEquals("confirm: 确认将当前项目解除关联？ [Yes, No]", page.getRecord().get(page.getRecord().size() - 1));
        // After confirming, the unlink sets the seed link to `remove`, deletes entity row 101,
        // drops P1 from the grid and removes it from the cached list.
        runner.answer(MessageBoxResult.Yes);
        assertTrue(page.getRecord().contains("success: 已成功解除关联。"));
        assertEquals("remove", seed.getJSONObject("dcs").getJSONArray("links").getJSONObject(0).get("linkStatus"));
        assertEquals(List.of("102"), linkedProjects());
        assertEquals(List.of("P2"), numbers(page));
        assertFalse(AppCacheUtil.getValue("link_project_list", String.class).contains("\"P1\""));
    }

    @Test
    void newProjectAndGuideOpenTheirLinksAndClearingTheCacheForgetsTheLogin() throws Exception {
        FormView page = open(ProjectSeed.seed(), "dev@x.com");
        runner.play("item toolbarap newproject");
        runner.play("click labelap");
        SystemParamServiceHelper.setParameter("envType", "galaxy_cg");
        SystemParamServiceHelper.setParameter("urlPrefix_cg", "http://dcs-cg");
        runner.play("item toolbarap newproject");
        SystemParamServiceHelper.setParameter("envType", "public");
        SystemParamServiceHelper.setParameter("urlPrefix", null);
        runner.play("item toolbarap newproject");
        assertEquals(List.of("url: http://dcs", "url: http://guide", "url: http://dcs-cg", "url: https://dcs.example"),
            page.getRecord().subList(page.getRecord().size() - 4, page.getRecord().size()));

        // Clearing the cache removes both the cached link list and the GitLab login.
        runner.play("item toolbarap removecache");
        assertNull(AppCacheUtil.getValue("link_project_list", String.class));
        assertNull(AppCacheUtil.getGitLabLoginInfo());
    }

    @Test
    void isvCheckSendsOtherPagesToProjectManagementWhenTheIsvChanged() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // The data center's ISV (isv2) no longer matches linked P1. Opening the home page shows
        // the error and sends the user to the project page in a new tab, and `dbUniqueId` is set
        // to acc1.
        seed.put("isv", "isv2");
        runner = ProjectSeed.start(seed, "dev@x.com");
        FormView home = runner.open("dcsplat_home", Map.of());
        String changed = "error: 已关联的项目“P1”的开发商标识与数据中心的开发商标识不一致，请先解除关联，重新选择其他项目进行关联。";
        assertEquals(List.of(changed, "form: dcsplat_projectmgr (MainNewTabPage)"), home.getRecord());
        assertEquals("acc1", SystemParamServiceHelper.getParameter("dbUniqueId"));
        FormView page = runner.current();
        // The project page shows the same error but opens no further form, so the redirect does
        // not repeat.
        assertTrue(page.getRecord().contains(changed));
        assertFalse(page.getRecord().stream().anyMatch(line -> line.startsWith("form:")));

        // Once the ISV matches again, the home page opens with an empty record.
        runner.isv("isv1");
        home = runner.open("dcsplat_home", Map.of());
        assertTrue(home.getRecord().isEmpty());
    }
}
