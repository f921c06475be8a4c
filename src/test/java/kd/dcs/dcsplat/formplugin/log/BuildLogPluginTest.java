/*
 * Checks the build log page for a project id with a Runner whose seed holds four projects and
 * their builds. The cached GitLab login is set to the one member account before each test. The
 * page then shows the build with the latest createTime, or a message and a close when the login is
 * not a member. Assertions read field values, the error entry rows and the view record, whose
 * strings describe text, visibility and the state of collapsible panels, in order.
 */
package kd.dcs.dcsplat.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

class BuildLogPluginTest {

    /**
     * One member with this email is shared by projects 11 to 13. Project 14 has an empty member
     * list, which gives the not-member case.
     */
    private static final String MEMBER = "members:[{memberEMail:'a@x.com',userRole:'2',userCheckStatus:'1'}]";
    /**
     * Project 11 has two builds: T2, createTime 2000, failed with two error rows, wins over T1 at
     * 1000. Project 12 has one success, and project 13 has one failure with no error rows.
     */
    private static final String SEED = "{context:{userId:7},dcs:{gitlabAccounts:[{user:'a@x.com',pwd:'pw'}],projects:["
            + "{id:11," + MEMBER + ",builds:[{buildTaskNumber:'T1',runResult:'1',createTime:1000,logNo:'L1'},"
            + "{buildTaskNumber:'T2',runResult:'2',createTime:2000,logNo:'L2',pipelineNumber:'P2',scanLog:'s',reportLog:'r',codeLogDetail:'boom',"
            + "buildErrorEntities:[{buildContent:'meta',buildFalseReason:'bad field',logDetailNumber:'E1',solution:'fix it'},{buildContent:'code'}]}]},"
            + "{id:12," + MEMBER + ",builds:[{buildTaskNumber:'T3',runResult:'1',createTime:1000,logNo:'L3'}]},"
            + "{id:13," + MEMBER + ",builds:[{buildTaskNumber:'T4',runResult:'2',createTime:1000,logNo:'L4'}]},"
            + "{id:14,members:[]}]}}";

    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        runner = new Runner(JSON.parseObject(SEED));
        // The cached login matches the member email, so projects 11 to 13 pass the member check.
        AppCacheUtil.setGitLabLoginInfo(JSON.parseObject("{user:'a@x.com',pwd:'pw'}", GitLabLoginInfo.class));
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    private FormView open(long projectId) {
        return runner.open("dcsplat_buildlog", Map.of("projectId", projectId));
    }

    @Test
    void theLastBuildShowsWithItsErrors() {
        FormView view = open(11);
        // L2 is shown rather than L1 because T2's createTime of 2000 is later than T1's 1000.
        assertEquals("L2", view.getModel().getValue("logno"));
        assertEquals("T2", view.getModel().getValue("buildtask"));
        assertEquals("2", view.getModel().getValue("runresult"));
        assertEquals(2000L, ((Date) view.getModel().getValue("createtime")).getTime());
        // A failed build shows advconap collapsed, and its reasons panel stays visible because it
        // has error rows.
        assertEquals(List.of("code_logdetail: text boom", "visible advconap = true", "advconap: collapsed"), view.getRecord());
        assertEquals("bad field", view.getModel().getEntryEntity("builderrorentity").get(0).getString("buildFalseReason"));
        assertEquals(2, view.getModel().getEntryEntity("builderrorentity").size());
    }

    @Test
    void successExpandsTheLogAndAFailureWithoutErrorsHidesTheReasons() {
        // runResult '1' expands the log panel. In both cases the reasons panel is hidden because
        // there are no error rows.
        assertEquals(List.of("code_logdetail: text null", "advconap: expanded", "visible reasondvconap = false"), open(12).getRecord());
        FormView failed = open(13);
        assertEquals(List.of("code_logdetail: text null", "visible advconap = true", "visible reasondvconap = false"), failed.getRecord());
        assertTrue(failed.getModel().getEntryEntity("builderrorentity").isEmpty());
    }

    @Test
    void notAMemberIsToldAndThePageCloses() {
        FormView view = open(14);
        assertEquals(List.of("message: 当前GitLab账号未加入项目成员列表中，请重新确认或使用正确的GitLab账号登录。"), view.getRecord());
        runner.answer(MessageBoxResult.OK);
        // After the message is answered, the page closes, which is recorded second.
        assertEquals("closed", view.getRecord().get(1));
    }
}
