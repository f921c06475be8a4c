package kd.dcs.dcsplat.formplugin.patch;

import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.column;
import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.last;
import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.utils.TestReportUtil;
import stub.runner.Runner;

class PatchTestReportPluginTest {

    /**
     * JUnit 5 creates a new test instance for every test method by default, so each test gets its
     * own seed and one test's saves never leak into another.
     */
    private final JSONObject seed = PatchSeed.seed();
    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        runner = PatchSeed.start(seed, "dev@x.com");
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    private void play(String... lines) {
        // Commands run strictly in the given order, so later commands see the effects of earlier
        // ones, such as a row that `itemadd` has just created.
        Arrays.stream(lines).forEach(runner::play);
    }

    /** The report saved for the build in the server's state. */
    private JSONObject saved(int project, long buildId) {
        // Scans the project's `testReports` array and returns the first report whose
        // `buildResultId` equals the build, or null if none matches. Missing ids read as 0 through
        // `getLongValue`, so they never match a real build id.
        return project(seed, project).getJSONArray("testReports").stream().map(JSONObject.class::cast)
            .filter(report -> report.getLongValue("buildResultId") == buildId).findFirst().orElse(null);
    }

    /** A new report of build 12 with one titled requirement and every package check passed. */
    private FormView filledNewReport() {
        // Build 12 has no report yet, so the form opens blank with its three preset checks. The
        // three `ispass` rows set below are those checks.
        FormView report = PatchSeed.report(runner, 1L, 12L);
        play("item advcontoolbarap itemadd", "setrow 0 requirename print", "setrow 0 ispass true", "setrow 1 ispass true", "setrow 2 ispass true");
        return report;
    }

    @Test
    void opensAnExistingReportLockedByItsStatus() {
        // Build 11 already has report 100 in state C, so the form loads its stored values and
        // locks itself. Save and audit are disabled and the `requirecode` column is hidden.
        FormView report = PatchSeed.report(runner, 1L, 11L);
        assertEquals(List.of("one", "C", 100L, "r"), Arrays.asList(report.getModel().getValue("projectname"),
            report.getModel().getValue("status"), report.getModel().getValue("reportid"), report.getModel().getValue("remark")));
        assertEquals(List.of("R1"), column(report, "entryentity", "requirecode"));
        // The first check's text is looked up from the check id (1) by `TestReportUtil`, while the
        // second row keeps its own free text.
        assertEquals(List.of(TestReportUtil.getCheckcontentByCheckId(1), "own check"), column(report, "entryentity1", "checkcontent"));
        assertEquals(List.of(true, false), column(report, "entryentity1", "ispass"));
        assertEquals(List.of("save", "audit"), column(report, "entryentity2", "operationname"));
        assertTrue(report.getRecord().containsAll(List.of("enable bar_save = false", "enable bar_audit = false", "visible requirecode = false")));
    }

    @Test
    void opensANewReportWithThePresetChecks() {
        FormView report = PatchSeed.report(runner, 1L, 12L);
        // A new report is preloaded with checks 1, 3 and 4, all unpassed, and an empty status.
        // Only save is enabled, and audit stays off until a submit.
        assertEquals(List.of(1, 3, 4), column(report, "entryentity1", "checkid"));
        assertEquals(List.of(false, false, false), column(report, "entryentity1", "ispass"));
        assertEquals("", report.getModel().getValue("status"));
        assertTrue(report.getRecord().containsAll(List.of("enable bar_save = true", "enable bar_audit = false", "visible itemadd = true")));
    }

    @Test
    void addsAndClearsRequirementRows() {
        FormView report = PatchSeed.report(runner, 1L, 12L);
        play("item advcontoolbarap itemadd");
        // `itemadd` stamps the new row with the current user's display name and a `Date` add time.
        // `clear` then removes every requirement row.
        assertEquals(List.of("Dev"), column(report, "entryentity", "addperson"));
        assertInstanceOf(Date.class, report.getModel().getValue("addtime", 0));
        play("item advcontoolbarap clear");
        assertEquals(0, report.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void importsTheLastReportsListOnceOrTellsThereIsNone() {
        FormView report = PatchSeed.report(runner, 1L, 12L);
        // Importing twice still leaves one R1 row, so a repeated import does not duplicate the
        // earlier report's list. Project 2, build 21, has no earlier list, which gives the "none
        // found" tip instead.
        play("item advcontoolbarap bt_importlastrequire", "item advcontoolbarap bt_importlastrequire");
        assertEquals(List.of("R1"), column(report, "entryentity", "requirecode"));
        assertEquals("success: 导入成功。", last(report));

        report = PatchSeed.report(runner, 2L, 21L);
        play("item advcontoolbarap bt_importlastrequire");
        assertEquals("tip: 未查询到历史制品发布评审报告需求清单数据。", last(report));
    }

    @Test
    void savesAfterTheContentChecks() {
        FormView report = PatchSeed.report(runner, 1L, 12L);
        // Save validates in this order: first an empty list, then a row with a blank title. Only
        // after both pass does it save.
        play("item toolbarap bar_save");
        assertEquals("tip: 请填写需求清单。", last(report));
        play("item advcontoolbarap itemadd", "item toolbarap bar_save");
        assertEquals("tip: 需求标题不能为空。", last(report));

        play("setrow 0 requirename print", "item toolbarap bar_save");
        assertEquals("success: 保存成功。", last(report));
        JSONObject saved = saved(0, 12L);
        // After saving, the new report id from the seed is written back into `reportid` and the
        // status becomes A.
        assertEquals(List.of(saved.getLong("id"), "A"), List.of(report.getModel().getValue("reportid"), report.getModel().getValue("status")));
        assertEquals("print", saved.getJSONArray("checkList").getJSONObject(0).get("requirename"));
        // Saving also copies the status onto the build's `testReportStatus` entry, which is entry
        // 1 of the project's builds.
        assertEquals("A", project(seed, 0).getJSONArray("builds").getJSONObject(1).get("testReportStatus"));
    }

    @Test
    void submitNeedsAListAndPassedChecksThenUnsubmitNeedsASubmittedReport() {
        FormView report = PatchSeed.report(runner, 1L, 12L);
        // Submit checks first that the list is not empty and then that every package check has
        // passed. Each failure stops with its own tip.
        play("item toolbarap bar_submit");
        assertEquals("tip: 请先填写需求清单。", last(report));
        play("item advcontoolbarap itemadd", "setrow 0 requirename print", "item toolbarap bar_submit");
        assertEquals("tip: 安装包检查需要全部通过。", last(report));

        play("setrow 0 ispass true", "setrow 1 ispass true", "setrow 2 ispass true", "item toolbarap bar_submit");
        // A successful submit sets B in both the model and the seed, appends `submit` after `save`
        // in the operation log and enables audit.
        assertEquals("B", report.getModel().getValue("status"));
        assertEquals("B", saved(0, 12L).get("status"));
        assertEquals(List.of("save", "submit"), column(report, "entryentity2", "operationname"));
        assertTrue(report.getRecord().contains("enable bar_audit = true"));

        // Unsubmit moves B back to A. A second unsubmit fails because the report is no longer in
        // B, and the stored status stays A.
        play("item toolbarap bar_unsubmit");
        assertEquals("A", report.getModel().getValue("status"));
        play("item toolbarap bar_unsubmit");
        assertEquals("error: 当前报告不处于提交状态。", last(report));
        assertEquals("A", saved(0, 12L).get("status"));
    }

    @Test
    void onlyMembersWithTheReportPermissionAuditOrReject() {
        FormView report = filledNewReport();
        // The dev user lacks the report permission, so both audit and reject end in the
        // no-permission tip.
        play("item toolbarap bar_submit", "item toolbarap bar_audit");
        assertEquals("tip: 当前用户无权限操作。", last(report));
        play("item toolbarap bar_nopass");
        assertEquals("tip: 当前用户无权限操作。", last(report));

        // Switching the login to the lead takes effect on the already open form without reopening
        // it.
        PatchSeed.login("lead@x.com");
        play("item toolbarap bar_nopass");
        assertEquals("form: dcsplat_refusereason \"驳回原因\" (Modal)", last(report));
        // The reject reason typed in the modal becomes the `desc` of the third log row (save,
        // submit, reject) in both the model and the seed, and the status becomes E.
        play("set textareafield too thin", "click btnok");
        assertEquals(List.of("E", "too thin"), List.of(report.getModel().getValue("status"), column(report, "entryentity2", "desc").get(2)));
        assertEquals("too thin", saved(0, 12L).getJSONArray("modifyHistoryList").getJSONObject(2).get("desc"));

        // A rejected report (E) can be submitted again and then audited to C. Submitting a C
        // report is refused as already submitted.
        play("item toolbarap bar_submit", "item toolbarap bar_audit");
        assertEquals(List.of("C", "C"), List.of(report.getModel().getValue("status"), saved(0, 12L).get("status")));
        play("item toolbarap bar_submit");
        assertEquals("error: 当前报告已经提交。", last(report));
    }

    @Test
    void importsSelectedPcsRequirementsOfTheLinkedProjects() {
        // Project 2's PCS picker opens prefiltered on its linked PCS projects 91 and 92 and on
        // statuses 6, 7 and 8, each stored as a comma-wrapped list.
        FormView report = PatchSeed.report(runner, 2L, 21L);
        play("item advcontoolbarap bar_import");
        FormView pcs = runner.current();
        assertEquals(List.of(",91,92,", ",6,7,8,"), List.of(pcs.getModel().getValue("filter_project"), pcs.getModel().getValue("filter_status")));
        assertEquals(List.of("P1", "P2"), column(pcs, "entryentity", "requirecode"));
        // Narrowing the project filter to 92 leaves only P2. Adding status 3 then matches nothing
        // and gives a tip.
        play("set filter_project 92");
        assertEquals(List.of("P2"), column(pcs, "entryentity", "requirecode"));
        play("set filter_status 3");
        assertEquals("tip: 未找到PCS需求。", last(pcs));
        // With both projects back under status 3 the list has a row, but importing without ticking
        // one gives a tip.
        play("set filter_project 91,92", "item toolbarap bar_import");
        assertEquals("tip: 请选择要导入的数据", last(pcs));

        // The ticked row (P3) is copied into the report and marked with `datasource` import, and
        // its `requirename` cell is locked on row 0.
        play("select entryentity 0", "item toolbarap bar_import");
        assertEquals(List.of("P3"), column(report, "entryentity", "requirecode"));
        assertEquals(List.of("import"), column(report, "entryentity", "datasource"));
        assertTrue(report.getRecord().contains("enable requirename row 0 = false"));

        // Project 1 has no linked PCS project, so the import is refused with an error before any
        // picker opens.
        report = PatchSeed.report(runner, 1L, 12L);
        play("item advcontoolbarap bar_import");
        assertEquals("error: 当前项目未关联PCS项目，无法从PCS导入数据", last(report));
    }

    @Test
    void importsSelectedRequirementsOfAnEarlierReport() {
        FormView report = PatchSeed.report(runner, 1L, 12L);
        // This toolbar item opens the history picker, which lists earlier report 100 under its
        // build task B11.
        play("item advcontoolbarap advconbaritemap");
        FormView history = runner.current();
        assertEquals(List.of(List.of("B11"), List.of(100L)), List.of(column(history, "entryentity", "buildtask"), column(history, "entryentity", "testreportid")));
        play("click bt_import");
        assertEquals("tip: 请先选择需要导入的需求。", last(history));

        // Clicking a cell of row 0 is enough to pick it. The import then copies that report's
        // requirement "req one" into the current form.
        play("cell entryentity 0 buildtask", "click bt_import");
        assertEquals(List.of("req one"), column(report, "entryentity", "requirename"));
    }
}
