/*
 * Drives the check-out history form through a Runner seeded with one linked project, 11. Member A
 * has role "1" and member B role "2", and the project has two check-outs: m1 still checked out, m2
 * already checked in. The seed object stays live, so a test can change the server's state midway
 * and read check-outs back from it. The tests follow force check-in through its confirm prompt and
 * server call, checking the last recorded message, the grid rows and the server's check-out state.
 */
package kd.dcs.dcsplat.formplugin.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

class CheckHistoryPluginTest {

    /**
     * checkStatus "1" marks a row still checked out and "0" one already checked in, as the state
     * after a forced check-in shows.
     */
    private static final String SEED = "{context:{userId:7,tenantCode:'t1',accountId:'acc9'},sysParams:{dbUniqueId:'u1'},"
            + "entities:{dcsplat_linkproject:[{id:1,project:11}]},dcs:{gitlabAccounts:[{user:'a@x.com',pwd:'pw'},{user:'b@x.com',pwd:'pw'}],"
            + "links:[{id:1,projectId:11,dbUniqueId:'u1',linkStatus:'related'}],projects:[{id:11,name:'P',"
            + "members:[{memberEMail:'a@x.com',memberName:'A',userRole:'1',userCheckStatus:'1'},{memberEMail:'b@x.com',userRole:'2',userCheckStatus:'1'}],"
            + "checkOuts:[{number:'m1',checkStatus:'1',cloudNumber:'c',appNumber:'app',metaType:'meta',checkOutUserEmail:'b@x.com',checkOutBranch:'main'},"
            + "{number:'m2',checkStatus:'0',cloudNumber:'c',appNumber:'app',metaType:'meta',checkInUserEmail:'b@x.com'}]}]}}";

    private JSONObject seed;
    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        seed = JSON.parseObject(SEED);
        runner = new Runner(seed);
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    private FormView open(String user) {
        // The cached GitLab login decides which member opens the form, and so whether the form
        // treats the user as admin.
        AppCacheUtil.setGitLabLoginInfo(JSON.parseObject("{pwd:'pw',user:'" + user + "'}", GitLabLoginInfo.class));
        return runner.open("dcsplat_checkhistory", Map.of("projectId", 11L));
    }

    private void forceCheckIn(FormView view, int row, MessageBoxResult answer) {
        view.<EntryGrid>getControl("entryentity").selectRows(row);
        view.doOperation("forcecheckin");
        // answer settles the pending confirm prompt; it throws IllegalStateException when no
        // prompt is pending.
        runner.answer(answer);
    }

    private JSONObject serverCheckOut(int index) {
        return seed.getJSONObject("dcs").getJSONArray("projects").getJSONObject(0).getJSONArray("checkOuts").getJSONObject(index);
    }

    private static List<String> numbers(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("checkoutnumber")).collect(Collectors.toList());
    }

    private static String last(FormView view) {
        // The record lists what the view showed as "kind: text" lines, so its last line is the
        // latest message or prompt.
        return view.getRecord().get(view.getRecord().size() - 1);
    }

    @Test
    void adminForcesACheckInAfterConfirmingAndTheRowGoes() {
        FormView view = open("a@x.com");
        // Both check-outs are listed in seed order whatever their status, and the git account
        // field shows the logged-in member.
        assertEquals(List.of("m1", "m2"), numbers(view));
        assertEquals("a@x.com", view.getModel().getValue("gitaccount"));

        forceCheckIn(view, 0, MessageBoxResult.Yes);
        assertEquals("success: 强制签入成功。", last(view));
        assertEquals(List.of("m2"), numbers(view));
        // After the Yes, the server marks m1 as checked in by A and the row leaves the grid.
        assertEquals("0", serverCheckOut(0).getString("checkStatus"));
        assertEquals("a@x.com", serverCheckOut(0).getString("checkInUserEmail"));
    }

    @Test
    void refusalsLeaveTheCheckOut() {
        FormView view = open("a@x.com");
        forceCheckIn(view, 1, MessageBoxResult.Yes);
        // The prompt is shown and answered before the form refuses m2 as already checked in.
        assertEquals("error: 元数据已经被签入。", last(view));

        forceCheckIn(view, 0, MessageBoxResult.Cancel);
        // After Cancel the prompt stays the last line, so nothing ran after it.
        assertEquals("confirm: 强制签入会导致当前元数据的修改内容丢失，是否强制继续签入？ [Yes, Cancel]", last(view));

        // the server no longer holds A as admin; the cached project list still does
        seed.getJSONObject("dcs").getJSONArray("projects").getJSONObject(0).getJSONArray("members").getJSONObject(0).put("userRole", "2");
        // The prompt still appears because the form goes by its cached project list, but the
        // server then refuses, and both rows and m1's status stay as they were.
        forceCheckIn(view, 0, MessageBoxResult.Yes);
        assertEquals("error: 当前用户无权签入。", last(view));
        assertEquals(List.of("m1", "m2"), numbers(view));
        assertEquals("1", serverCheckOut(0).getString("checkStatus"));

        FormView member = open("b@x.com");
        member.<EntryGrid>getControl("entryentity").selectRows(0);
        member.doOperation("forcecheckin");
        // A member who is not admin is refused before any prompt, so there is nothing to answer.
        assertEquals("error: 只有项目管理员可以强制签入。", last(member));
        assertThrows(IllegalStateException.class, () -> runner.answer(MessageBoxResult.Yes));
    }
}
