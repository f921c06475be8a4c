package kd.dcs.dcsplat.formplugin.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DateUtils;
import stub.runner.Runner;

class PushRecordListPluginTest {

    /**
     * Milliseconds in a day, 86,400,000; the 24L keeps the arithmetic in long, so 100 * DAY
     * (8,640,000,000) does not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final String MEMBER = "members:[{memberEMail:'a@x.com',userRole:'2',userCheckStatus:'1'}]";
    /**
     * The six %d slots are filled in order by start() and give pushes 1 to 6 their push times.
     * Both link rows use u1, the same dbUniqueId as sysParams. Only project 11 sets privateLink,
     * and it holds both public and private pushes.
     */
    private static final String SEED = "{context:{userId:7},sysParams:{dbUniqueId:'u1'},"
            + "entities:{dcsplat_linkproject:[{id:1,project:11},{id:2,project:12}]},dcs:{gitlabAccounts:[{user:'a@x.com',pwd:'pw'}],"
            + "links:[{id:1,projectId:11,dbUniqueId:'u1',linkStatus:'related'},{id:2,projectId:12,dbUniqueId:'u1',linkStatus:'related'}],projects:["
            + "{id:11,name:'Pub',deployModel:'public',privateLink:true," + MEMBER + ",publicPushes:["
            + "{id:1,pushStatus:'fail',pushTime:%d},{id:2,pushStatus:'success',pushTime:%d},{id:3,pushStatus:'success',pushTime:%d},"
            + "{id:4,pushStatus:'success',pushTime:%d}],privatePushes:[{id:5,pushStatus:'success',pushTime:%d}]},"
            + "{id:12,name:'Priv',deployModel:'private'," + MEMBER + ",privatePushes:[{id:6,patchName:'x',pushStatus:'success',pushTime:%d}]}]}}";

    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        // Read once, so pushes 1, 5 and 6 share one instant; today is what
        // DateUtils.getZeroTimeOfDay gives for the current date.
        long now = System.currentTimeMillis();
        long today = DateUtils.getZeroTimeOfDay(new Date()).getTime();
        // Push 1 is at now, push 2 at today, and push 3 at 40 days back (3,456,000,000 ms). Push 4
        // is at 100 days back, and pushes 5 and 6 are at now. Forty days lie beyond any calendar
        // month but within three months, while 100 days lie beyond three months (at most 92 days).
        // That is what separates pushes 3 and 4 in the range test.
        runner = new Runner(JSON.parseObject(String.format(SEED, now, today, now - 40 * DAY, now - 100 * DAY, now, now)));
        // Parsed straight into GitLabLoginInfo; it matches the seed's only GitLab account.
        AppCacheUtil.setGitLabLoginInfo(JSON.parseObject("{user:'a@x.com',pwd:'pw'}", GitLabLoginInfo.class));
    }

    @AfterEach
    void stop() {
        // Closed after every test so the next one starts from a new Runner.
        runner.close();
    }

    /**
     * The id column is named after the entry: public_entity reads public_record_id, private_entity
     * reads private_record_id. Ids come back in row order, so the assertions also check order.
     */
    private static List<Long> ids(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getLong(entry.replace("entity", "record_id")))
            .collect(Collectors.toList());
    }

    @Test
    void recordsOfTheProjectByResultAndProductType() {
        // Push 4, 100 days old, is absent from the first view though the blank range below lists
        // it, and private push 5 stays out of the public entry. Here 1, 2, 3 is both id order and
        // newest-first order, so this check cannot tell the two apart.
        FormView view = runner.open("dcsplat_pushrecord", Map.of("projectId", 11L));
        assertEquals(List.of(1L, 2L, 3L), ids(view, "public_entity"));
        // Shown for public project 11; the private-project test expects it hidden.
        assertEquals(true, view.getVisible("cm_producttype"));

        view.getModel().setValue("combofield_pushresult", "fail");
        assertEquals(List.of(1L), ids(view, "public_entity"));
        // The result filter is set back to 0 before switching type, so the private check below
        // does not run under the fail filter; push 5 is a success.
        view.getModel().setValue("combofield_pushresult", "0");
        view.getModel().setValue("cm_producttype", "private");
        // After the switch only the private entry holds rows, and the public panel is expected
        // hidden.
        assertEquals(List.of(5L), ids(view, "private_entity"));
        assertTrue(ids(view, "public_entity").isEmpty());
        assertEquals(false, view.getVisible("flexpanelap_public"));

        // The project combo takes the id as text, and project 12's rows are read only after the
        // refresh button, not right after the change.
        view.getModel().setValue("combofield_proname", "12");
        runner.item("toolbarap", "bt_refresh");
        assertEquals(List.of(6L), ids(view, "private_entity"));
        runner.item("toolbarap", "bt_close");
        // Closing is checked through the last entry in the view's record list.
        assertEquals("closed", view.getRecord().get(view.getRecord().size() - 1));
    }

    @Test
    void aPrivateProjectOpensOnItsPrivateRecords() {
        // Project 12 is private, so the form is expected to fix the product type to private, hide
        // its selector and show push 6 only.
        FormView view = runner.open("dcsplat_pushrecord", Map.of("projectId", 12L));
        assertEquals("private", view.getModel().getValue("cm_producttype"));
        assertEquals(false, view.getVisible("cm_producttype"));
        assertEquals(List.of(6L), ids(view, "private_entity"));
    }

    @Test
    void timeRangesPickThePushes() {
        FormView view = runner.open("dcsplat_pushrecord", Map.of("projectId", 11L));
        // Per range, with the times from start(): pushes 1 (now) and 2 (midnight today) fall in
        // today, this week and this month. Push 3 (40 days back) joins at last three months, and
        // push 4 (100 days back) shows only under blank.
        Map<String, List<Long>> expected = Map.of("today", List.of(1L, 2L), "thisWeek", List.of(1L, 2L), "thisMonth", List.of(1L, 2L),
            "lastThreeMonth", List.of(1L, 2L, 3L), "blank", List.of(1L, 2L, 3L, 4L));
        // Map.of has no fixed order, but each pass sets its range afresh, so order does not
        // matter; the range name labels a failing assertion.
        expected.forEach((range, pushes) -> {
            view.getModel().setValue("combofield_pushtime", range);
            assertEquals(pushes, ids(view, "public_entity"), range);
        });
    }
}
