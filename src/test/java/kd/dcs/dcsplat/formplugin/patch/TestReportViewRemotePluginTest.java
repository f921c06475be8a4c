/*
 * Tests the report viewer form opened with `projectId`, `buildResultId` and `testReportId`
 * parameters. The viewer shows a tip and exception counts and lists review records, and it embeds
 * the report form in its `testreport` container. For projects without a report it shows a lock and
 * unlock panel instead. The runner is started lazily in `open`, so a test can reopen the viewer
 * many times on one runner, including after editing the shared seed.
 */
package kd.dcs.dcsplat.formplugin.patch;

import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.column;
import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.last;
import static kd.dcs.dcsplat.formplugin.patch.PatchSeed.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import stub.runner.Runner;

class TestReportViewRemotePluginTest {

    private final JSONObject seed = PatchSeed.seed();
    private Runner runner;

    @AfterEach
    void stop() {
        runner.close();
    }

    private FormView open(long projectId, long buildId, Long reportId) throws Exception {
        // There is no `@BeforeEach`, so the first `open` starts the runner and later calls reuse
        // it. `stop` closes whatever runner the test ended with.
        if (runner == null) {
            runner = PatchSeed.start(seed, "dev@x.com");
        }
        // `Map.of` rejects null values, so `testReportId` is put into the mutable copy separately.
        // This lets a test pass null for "no report yet".
        Map<String, Object> params = new HashMap<>(Map.of("projectId", projectId, "buildResultId", buildId));
        params.put("testReportId", reportId);
        return runner.open("dcsplat_testreport_view", params);
    }

    @Test
    void opensWithTheTipTheOpenRechecksAndTheReportInItsContainer() throws Exception {
        // Report 100 exists, so the report panel is visible while lock and unlock stay hidden. The
        // exception count 1 is shown next to the threshold 2.
        FormView view = open(1L, 11L, 100L);
        assertEquals("read\nfirst", view.getModel().getValue("tip"));
        assertEquals(List.of(1, 2), List.of(view.getModel().getValue("exceptioncount"), view.getModel().getValue("abnormallockthreshold")));
        assertEquals(List.of(801L), column(view, "exceptionlist", "reviewid"));
        assertTrue(view.getRecord().contains("form: dcsplat_testreport (InContainer, in testreport)"));
        assertEquals(List.of(true, false, false), List.of(view.getVisible("testreportview"), view.getVisible("lock"), view.getVisible("unlock")));
        // The embedded report form opens inside the container, but the viewer remains the current
        // form until the test focuses the report explicitly.
        assertEquals(view, runner.current());
        runner.focus("dcsplat_testreport");
        assertEquals("C", runner.current().getModel().getValue("status"));
    }

    @Test
    void aLockedProjectHidesOnlyTheReportsNotYetWritten() throws Exception {
        // Project 3 with no report id hides the report and shows the lock and unlock controls.
        // Passing report 7 shows the report again.
        FormView view = open(3L, 31L, null);
        assertEquals(List.of(false, true, true), List.of(view.getVisible("testreportview"), view.getVisible("lock"), view.getVisible("unlock")));
        assertEquals(List.of(902L), column(view, "exceptionlist", "reviewid"));

        view = open(3L, 31L, 7L);
        assertEquals(List.of(true, false), List.of(view.getVisible("testreportview"), view.getVisible("lock")));
        // Turning off `featureEnabled` in the seed's test-report config shows the report panel
        // even with no report id.
        seed.getJSONObject("dcs").getJSONObject("testReportConfig").put("featureEnabled", false);
        view = open(3L, 31L, null);
        assertEquals(List.of(true, false), List.of(view.getVisible("testreportview"), view.getVisible("lock")));
    }

    @Test
    void acknowledgesTheSelectedRecordOnce() throws Exception {
        FormView view = open(1L, 11L, 100L);
        // A record must be selected first. Acknowledging it sets `isacknow` on the row and
        // `isAcknow` on the seed review, and a second click only tips that it is already
        // acknowledged.
        runner.play("select exceptionlist 0");
        runner.play("click know");
        assertEquals("success: 该记录已标记为知晓", last(view));
        assertEquals(true, view.getModel().getValue("isacknow", 0));
        assertEquals(true, project(seed, 0).getJSONArray("reviews").getJSONObject(0).get("isAcknow"));
        runner.play("click know");
        assertEquals("tip: 该记录已知晓", last(view));

        // On project 2 nothing is selected, so acknowledging gives the select-a-record tip.
        view = open(2L, 21L, null);
        runner.play("click know");
        assertEquals("tip: 请先选择一条异常记录", last(view));
    }

    @Test
    void unlockShowsTheContact() throws Exception {
        FormView view = open(3L, 31L, null);
        // Unlock fills `unlockcontent` with the contact text, shows that field and hides the
        // unlock button itself.
        runner.play("click unlock");
        assertEquals("call qa", view.getModel().getValue("unlockcontent"));
        assertEquals(List.of(true, false), List.of(view.getVisible("unlockcontent"), view.getVisible("unlock")));
    }

    @Test
    void showsAllRecordsOrTheNoRecordTip() throws Exception {
        FormView view = open(3L, 31L, null);
        // On opening only review 902 was listed. `showknow` lists every record, 902 then 901, and
        // project 2, which has none, gets the no-record tip.
        runner.play("click showknow");
        assertEquals(List.of(902L, 901L), column(view, "exceptionlist", "reviewid"));

        view = open(2L, 21L, null);
        runner.play("click showknow");
        assertEquals("tip: 暂无异常记录", last(view));
    }

    @Test
    void aListedReportOpensInItsOwnViewer() throws Exception {
        FormView view = open(1L, 11L, null);
        // Clicking a row's report number opens a second viewer in a new tab, built from the row's
        // project, build and report id 100.
        runner.play("link exceptionlist 0 testreportnumber");
        assertTrue(view.getRecord().contains("form: dcsplat_testreport_view (MainNewTabPage)"));
        assertEquals(Map.of("projectId", 1L, "buildResultId", 11L, "testReportId", 100L),
            runner.current().getFormShowParameter().getCustomParams());
    }
}
