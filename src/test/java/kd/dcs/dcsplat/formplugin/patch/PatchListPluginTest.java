/*
 * Drives the artifact list page through the runner's text commands on the PatchSeed world. Tests
 * pick a project and a build-time range, tick builds, and press the toolbar's push, download and
 * refresh items. They then read the rows, the messages and what the fake server recorded. Each
 * test gets a fresh seed from its own instance and edits it in place to change the server between
 * steps. open logs in the developer account and must run before stop. The push helpers turn a
 * build id into its current row index, so they depend on which builds the list shows at that
 * moment.
 */
package kd.dcs.dcsplat.formplugin.patch;

import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.column;
import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.last;
import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

class PatchListPluginTest {

    /**
     * Built per test instance; the times in it are relative to when the test runs.
     */
    private final JSONObject seed = PatchSeed.seed();
    private Runner runner;

    @AfterEach
    void stop() {
        runner.close();
    }

    private FormView open(Map<String, Object> params) throws Exception {
        runner = PatchSeed.start(seed, "dev@x.com");
        return runner.open("dcsplat_patchlist", params);
    }

    /** Selects the row of the build and clicks the toolbar item. */
    private void push(FormView list, long buildId, String item) {
        // indexOf gives -1 when the build is not listed, so the build must be visible in the
        // current range.
        runner.play("select entryentity " + column(list, "entryentity", "id").indexOf(buildId));
        runner.play("item toolbarap " + item);
    }

    /** Ticks the row of the build, then clicks a cell of another build's row, so that row is current. */
    private void push(FormView list, long buildId, long focusedId, String item) {
        // Ticks one row and then clicks another row's id cell, so the ticked row and the current
        // row differ.
        runner.play("select entryentity " + column(list, "entryentity", "id").indexOf(buildId));
        runner.play("cell entryentity " + column(list, "entryentity", "id").indexOf(focusedId) + " id");
        runner.play("item toolbarap " + item);
    }

    @Test
    void opensWithThePassedProjectsSuccessfulBuildsAndItsPushButtons() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        assertEquals("1", list.getModel().getValue("combofield_proname"));
        // Build 14 failed and 13 is two hundred days old, so the default range shows only 11 and
        // 12.
        assertEquals(List.of(11L, 12L), column(list, "entryentity", "id"));
        // Build 12 has no report, so its column shows the placeholder text.
        assertEquals(List.of("C", "待填写"), column(list, "entryentity", "testreport"));
        assertEquals(Boolean.TRUE, list.getVisible("bt_pushprivate"));

        // Project 3 deploys privately and lists only build 31, and public push is hidden there.
        // Project 2, which has no private link, hides private push instead.
        runner.play("set combofield_proname 3");
        assertEquals(List.of(31L), column(list, "entryentity", "id"));
        assertEquals(Boolean.FALSE, list.getVisible("bt_pushpublic"));
        runner.play("set combofield_proname 2");
        assertEquals(Boolean.TRUE, list.getVisible("bt_pushpublic"));
        assertEquals(Boolean.FALSE, list.getVisible("bt_pushprivate"));

        // Index 1 is project 2. Its build id is changed on the server, and the list shows the
        // change only after refresh.
        project(seed, 1).getJSONArray("builds").getJSONObject(0).put("id", 22);
        runner.play("item toolbarap bt_refresh");
        assertEquals(List.of(22L), column(list, "entryentity", "id"));
        runner.play("item toolbarap bt_close");
        assertEquals("closed", last(list));
    }

    @Test
    void withoutProjectTheFirstIsShown() throws Exception {
        FormView list = open(Map.of());
        assertEquals("1", list.getModel().getValue("combofield_proname"));
    }

    @Test
    void buildTimeRangesBoundTheList() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        // Only build 11, created now, falls within the current day, week and month.
        for (String range : new String[] {"today", "thisWeek", "thisMonth"}) {
            runner.play("set combofield_buildtime " + range);
            assertEquals(List.of(11L), column(list, "entryentity", "id"), range);
        }
        // Forty days back lies within the last three months and two hundred days back does not.
        // blank removes the bound, but failed build 14 never appears.
        runner.play("set combofield_buildtime lastThreeMonth");
        assertEquals(List.of(11L, 12L), column(list, "entryentity", "id"));
        runner.play("set combofield_buildtime blank");
        assertEquals(List.of(11L, 12L, 13L), column(list, "entryentity", "id"));
    }

    @Test
    void pushesTheSelectedBuildToTheChosenEnvironment() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        runner.play("item toolbarap bt_pushpublic");
        assertEquals("tip: 请选择要推送的制品。", last(list));
        // Ticking two rows at once is refused.
        runner.play("select entryentity 0 1");
        runner.play("item toolbarap bt_pushpublic");
        assertEquals("tip: 最多选择一个制品。", last(list));

        push(list, 11L, "bt_pushpublic");
        assertEquals("form: dcsplat_selectenv (Modal)", last(list));
        // Environment row 1 has an empty domain, so the push fails after the confirmation.
        runner.play("select entryentity 1");
        runner.play("click btnok");
        runner.answer(MessageBoxResult.Yes);
        assertEquals("message: 推送异常：推送环境域名为空。", last(list));

        push(list, 11L, "bt_pushpublic");
        // Environment row 0 carries a domain, which the recorded push stores along with the build
        // id.
        runner.play("select entryentity 0");
        runner.play("click btnok");
        runner.answer(MessageBoxResult.Yes);
        assertEquals("message: 推送天梯成功，版本号：1.1。", last(list));
        JSONObject pushed = project(seed, 0).getJSONArray("publicPushes").getJSONObject(0);
        assertEquals(List.of(11, "https://t1"), List.of(pushed.get("buildId"), pushed.get("domain")));
    }

    @Test
    void aProjectWithoutEnvironmentCannotPushToTheLadder() throws Exception {
        FormView list = open(Map.of("projectId", 2L));
        push(list, 21L, "bt_pushpublic");
        assertEquals("message: 当前项目未关联租户环境，请先完成环境关联。", last(list));
    }

    @Test
    void theReportRuleDecidesWhetherTheLadderPushMayStart() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        // Build 13 lies outside the default range, so the bound is removed first.
        runner.play("set combofield_buildtime blank");
        push(list, 12L, "bt_pushpublic");
        assertEquals("tip: 制品必须填写制品发布评审报告并审核通过后才可以推送天梯", last(list));
        // Build 11 has an approved report and 13 comes from the trading platform (source
        // transPlat). Both reach the environment dialog, which is closed each time.
        for (long approvedOrTraded : new long[] {11L, 13L}) {
            push(list, approvedOrTraded, "bt_pushpublic");
            assertEquals("form: dcsplat_selectenv (Modal)", last(list));
            runner.play("close");
        }

        // With the report no longer required, build 12 passes.
        project(seed, 0).put("testReportRequired", false);
        push(list, 12L, "bt_pushpublic");
        assertEquals("form: dcsplat_selectenv (Modal)", last(list));
        runner.play("close");

        project(seed, 0).put("testReportRequired", true);
        project(seed, 0).put("projectType", "std");
        // The report is required again, but the project is made std and the link_project_list
        // cache entry is cleared. Build 12 then passes too.
        AppCacheUtil.setValue("link_project_list", null);
        push(list, 12L, "bt_pushpublic");
        assertEquals("form: dcsplat_selectenv (Modal)", last(list));
    }

    @Test
    void pushesTheSelectedBuildToThePrivateCloud() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        push(list, 11L, "bt_pushprivate");
        assertEquals("message: 推送私有云部署平台成功，版本号：1.1。", last(list));
        assertEquals(11, project(seed, 0).getJSONArray("privatePushes").getJSONObject(0).get("buildId"));
    }

    @Test
    void theTickedBuildIsCheckedAndPushedToTheLadderNotTheCurrentRow() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        // Build 12 is ticked while 11 is current; the tip shows that the check uses the ticked
        // build.
        push(list, 12L, 11L, "bt_pushpublic");
        assertEquals("tip: 制品必须填写制品发布评审报告并审核通过后才可以推送天梯", last(list));
        push(list, 11L, 12L, "bt_pushpublic");
        runner.play("select entryentity 0");
        runner.play("click btnok");
        runner.answer(MessageBoxResult.Yes);
        assertEquals(11, project(seed, 0).getJSONArray("publicPushes").getJSONObject(0).get("buildId"));
    }

    @Test
    void theTickedBuildGoesToThePrivateCloudNotTheCurrentRow() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        push(list, 11L, 12L, "bt_pushprivate");
        assertEquals(11, project(seed, 0).getJSONArray("privatePushes").getJSONObject(0).get("buildId"));
    }

    @Test
    void downloadsTheBuildsPackage() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        push(list, 11L, "downloadpatch");
        // Build 11 carries a package URL; build 12 has none.
        assertEquals("url: https://pkg/11.zip", last(list));
        push(list, 12L, "downloadpatch");
        assertEquals("message: 制品包不存在。", last(list));
    }

    @Test
    void theReportCellOpensTheReviewReportUnlessThePcsHoldsIt() throws Exception {
        FormView list = open(Map.of("projectId", 1L));
        runner.play("cell entryentity 0 testreport");
        assertTrue(list.getRecord().contains("form: dcsplat_testreport_view \"制品发布评审报告\" (MainNewTabPage)"));
        // The report view gets the project, the build and the build's report id.
        assertEquals(Map.of("projectId", 1L, "buildResultId", 11L, "testReportId", 100L),
            runner.current().getFormShowParameter().getCustomParams());

        runner.play("close");
        // Project 2 is linked to PCS projects, so its report cell shows only a tip and the list
        // stays the current form.
        runner.play("set combofield_proname 2");
        runner.play("cell entryentity 0 testreport");
        assertTrue(last(list).startsWith("tip: 本制品所属项目已与PCS系统项目关联"));
        assertSame(list, runner.current());
    }
}
