package kd.dcs.dcsplat.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

/** The row operations of the project page: checks, builds, branch switch, pushes and the pages they open. */
class ProjectRowOperationsTest {

    private Runner runner;

    @AfterEach
    void stop() {
        runner.close();
    }

    private FormView open(JSONObject seed) throws Exception {
        if (runner != null) {
            runner.close();
        }
        runner = ProjectSeed.start(seed, "dev@x.com");
        return ProjectSeed.page(runner);
    }

    private static String last(FormView view) {
        return view.getRecord().get(view.getRecord().size() - 1);
    }

    /** Runs the row operation on the row; answers the page's last line. */
    private String op(FormView page, int row, String operation) {
        // The row must be selected first because the operation acts on the selected grid row.
        runner.play("select entryentity " + row);
        runner.play("op " + operation);
        return last(page);
    }

    @Test
    void rowOperationsCheckLoginLinkMembershipAdminAndIsv() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // A pending link blocks the push on row 1. A member whose `userCheckStatus` is "0" is
        // refused the patch list.
        seed.getJSONObject("dcs").getJSONArray("links").getJSONObject(1).put("linkStatus", "pending");
        FormView page = open(seed);
        assertEquals("tip: 未关联项目或项目管理员未同意关联。", op(page, 1, "push"));

        seed = ProjectSeed.seed();
        ProjectSeed.project(seed, 0).getJSONArray("members").getJSONObject(0).put("userCheckStatus", "0");
        page = open(seed);
        assertEquals("tip: 当前用户无权限。", op(page, 0, "patchlist"));

        page = open(ProjectSeed.seed());
        // Branch switching on row 1 is refused because only a project admin may do it.
        assertEquals("tip: 只有项目管理员可以切换分支。", op(page, 1, "setbranch"));
        // Changing the ISV and refreshing makes row operations fail with the ISV mismatch error.
        runner.isv("isv2");
        runner.play("item toolbarap refresh");
        assertEquals("error: 已关联的项目“P1”的开发商标识与数据中心的开发商标识不一致，请先解除关联，重新选择其它项目进行关联。", op(page, 0, "jarbuild"));
        // After logout a row operation opens the GitLab login modal instead of running.
        AppCacheUtil.logoutAccount();
        assertEquals("form: dcsplat_gitlogin (Modal)", op(page, 0, "push"));
    }

    @Test
    void fullBuildOffersTheBranchesAndVersionsAndStartsOnTheServer() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        FormView page = open(seed);
        // The full-build confirm lists the branches and preselects `dev`. Ticking code build loads
        // the versions and shows the version panel.
        runner.play("item toolbarap buildall");
        FormView confirm = runner.current();
        assertTrue(confirm.getRecord().contains("branchlist: items [dev=dev] [main=main]"));
        assertEquals("dev", confirm.getModel().getValue("branchlist"));
        runner.play("set codebuild true");
        assertTrue(confirm.getRecord().contains("versionlist: items [V2=V2] [V1=V1]"));
        assertEquals(Boolean.TRUE, confirm.getVisible("flexpanelap"));
        // Confirming creates build entry 2 with `metadataAndCode` content, branch `dev` and the
        // first listed version V2.
        runner.play("click btnok");
        assertTrue(page.getRecord().contains("success: 发起构建成功。"));
        JSONArray builds = ProjectSeed.project(seed, 0).getJSONArray("builds");
        JSONObject build = builds.getJSONObject(2);
        assertEquals(List.of("metadataAndCode", "dev", "V2"), List.of(build.get("buildContent"), build.get("buildBranch"), build.get("version")));
        // Right after starting, the row's last result reads "3". A refresh re-reads "1" from the
        // build's `runResult`.
        assertEquals("3", page.getModel().getEntryEntity("entryentity").get(0).get("lastbuildresult"));
        runner.play("item toolbarap refresh");
        assertEquals("1", page.getModel().getEntryEntity("entryentity").get(0).get("lastbuildresult"));
        assertEquals("1", build.get("runResult"));
    }

    @Test
    void jarBuildFallsBackToMainWhenTheDefaultBranchIsGone() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // When the default branch name is not among the branches, the jar dialog tips and falls
        // back to `main`.
        ProjectSeed.project(seed, 0).put("branchName", "gone");
        FormView page = open(seed);
        runner.play("op jarbuild");
        FormView jar = runner.current();
        assertTrue(jar.getRecord().containsAll(List.of("tip: 当前默认分支已被删除，已切换为main分支。", "productversioncheck: items [V2=V2] [V1=V1]")));
        // Running `jarbuild` inside the dialog returns the chosen version and branch. That line is
        // second to last because the page's success follows it, and a code build on `main` is
        // recorded.
        runner.play("op jarbuild");
        assertEquals("returned: {buildversion=V2, branchName=main}", jar.getRecord().get(jar.getRecord().size() - 2));
        JSONObject build = ProjectSeed.project(seed, 0).getJSONArray("builds").getJSONObject(2);
        assertEquals(List.of("code", "main"), List.of(build.get("buildContent"), build.get("buildBranch")));
        assertTrue(page.getRecord().contains("success: 发起构建成功。"));

        // The full-build confirm applies the same `main` fallback.
        runner.play("item toolbarap buildall");
        assertTrue(runner.current().getRecord().contains("tip: 当前默认分支已被删除，已切换为main分支。"));
        assertEquals("main", runner.current().getModel().getValue("branchlist"));
    }

    @Test
    void switchingTheBranchSetsItOnTheServer() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        FormView page = open(seed);
        // The branch dialog opens on the current branch `dev`. Confirming `main` updates both the
        // seed project and the row's `branch` cell.
        runner.play("op setbranch");
        FormView branch = runner.current();
        assertEquals("dev", branch.getModel().getValue("branchlist"));
        runner.play("set branchlist main");
        runner.play("click btnok");
        assertTrue(page.getRecord().contains("success: 切换默认分支成功。"));
        assertEquals("main", ProjectSeed.project(seed, 0).get("branchName"));
        assertEquals("main", page.getModel().getEntryEntity("entryentity").get(0).get("branch"));
    }

    @Test
    void pushingAPatchGoesToTheChosenLadderEnvironment() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        FormView page = open(seed);
        runner.play("op push");
        FormView patches = runner.current();
        List<Object> names = new ArrayList<>();
        // Rows pair each patch name with its report status, newest first: p12 has no report yet
        // and p11's report is C.
        patches.getModel().getEntryEntity("entryentity").forEach(row -> names.add(row.get("patchname") + " " + row.get("testreportstatus")));
        assertEquals(List.of("p12 待填写", "p11 C"), names);
        // Confirming with nothing ticked tips to pick one. Ticking p12 is refused because its
        // report is not approved.
        patches.getControl("btnok").click();
        runner.play("select entryentity 0");
        patches.getControl("btnok").click();
        assertTrue(patches.getRecord().containsAll(List.of("tip: 请至少勾选一个补丁包。", "tip: 制品必须填写制品发布评审报告并审核通过后才可以推送天梯")));
        runner.play("select entryentity 1");
        // p11 passes the report gate and opens the environment picker, which lists `t.example`.
        patches.getControl("btnok").click();
        FormView envs = runner.current();
        assertEquals("t.example", envs.getModel().getEntryEntity("entryentity").get(0).get("domain"));
        runner.play("select entryentity");
        envs.getControl("btnok").click();
        assertEquals("tip: 请至少勾选一个关联环境。", last(envs));
        // After picking an environment and answering Yes, the push is stored in the seed's
        // `publicPushes` with build 11 and that domain.
        runner.play("select entryentity 0");
        envs.getControl("btnok").click();
        runner.answer(MessageBoxResult.Yes);
        assertEquals("success: 补丁推送成功。", last(page));
        JSONObject push = ProjectSeed.project(seed, 0).getJSONArray("publicPushes").getJSONObject(0);
        assertEquals(List.of(11L, "t.example"), List.of(push.getLongValue("buildId"), push.get("domain")));
    }

    @Test
    void aLadderPushWithoutEnvironmentsIsAnError() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        // With no ladder environments and no report requirement, the push gets past the patch
        // picker and then fails on the page with the no-environment error.
        ProjectSeed.project(seed, 0).remove("ladderEnvs");
        ProjectSeed.project(seed, 0).put("testReportRequired", false);
        FormView page = open(seed);
        runner.play("op push");
        runner.play("select entryentity 0");
        runner.current().getControl("btnok").click();
        assertEquals("error: 未查询到关联环境。", last(page));
    }

    /** Opens the patch dialog of the first project and confirms its first patch; answers the dialog. */
    private FormView confirmFirstPatch(String key, Object value) {
        // Selects the first project, opens its patch picker, ticks the first patch, optionally
        // sets one of its fields and confirms. If the environment picker opened it is closed, so
        // the next call starts from the project page. The patch dialog is returned so the caller
        // can read its record.
        runner.play("select entryentity 0");
        runner.play("op push");
        FormView patches = runner.current();
        runner.play("select entryentity 0");
        if (key != null) {
            patches.getModel().setValue(key, value, 0);
        }
        patches.getControl("btnok").click();
        if (runner.current().getFormShowParameter().getFormId().equals("dcsplat_selectenv")) {
            runner.current().close();
        }
        return patches;
    }

    @Test
    void unapprovedReportsBlockOnlyCustomPublicPushesWithTheSwitchOn() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        JSONObject project = ProjectSeed.project(seed, 0);
        // This is the line the patch dialog records when the pick passes the report gate.
        String passed = "returned: {projectid=101, id=12, deploymodel=public}";
        FormView page = open(seed);
        // By default patch 12 is blocked because its report is not approved. The dialog stays open
        // and is closed on the next line.
        assertEquals("tip: 制品必须填写制品发布评审报告并审核通过后才可以推送天梯", last(confirmFirstPatch(null, null)));
        runner.current().close();
        // Each of these passes the gate: a `transPlat` product source, turning off
        // `testReportRequired`, or a `std` project type after a refresh.
        assertTrue(confirmFirstPatch("productsource", "transPlat").getRecord().contains(passed));
        project.put("testReportRequired", false);
        assertTrue(confirmFirstPatch(null, null).getRecord().contains(passed));
        project.put("testReportRequired", true);
        project.put("projectType", "std");
        runner.play("item toolbarap refresh");
        assertTrue(confirmFirstPatch(null, null).getRecord().contains(passed));

        project.put("projectType", "cus");
        // A custom project with a private link shows the platform choice. A private push of patch
        // 12 succeeds without the environment picker and is recorded in `privatePushes`.
        project.put("privateLink", true);
        runner.play("item toolbarap refresh");
        runner.play("op push");
        FormView patches = runner.current();
        assertEquals(Boolean.TRUE, patches.getVisible("pushplatform"));
        runner.play("set pushplatform private");
        runner.play("select entryentity 0");
        patches.getControl("btnok").click();
        assertEquals("success: 补丁推送成功。", last(page));
        assertEquals(12L, project.getJSONArray("privatePushes").getJSONObject(0).getLongValue("buildId"));
    }

    @Test
    void theReportCellOpensTheReportUnlessThePcsKeepsIt() throws Exception {
        JSONObject seed = ProjectSeed.seed();
        open(seed);
        runner.play("op push");
        FormView patches = runner.current();
        // Clicking row 0's report cell (p12, no report) opens the viewer with project 101 and
        // build 12. The `testReportId` key is still passed, with a null value.
        runner.play("cell entryentity 0 testreportstatus");
        assertEquals("form: dcsplat_testreport_view \"制品发布评审报告\" (MainNewTabPage)", patches.getRecord().get(patches.getRecord().size() - 1));
        Map<String, Object> params = runner.current().getFormShowParameter().getCustomParams();
        assertEquals(List.of(101L, 12L), List.of(params.get("projectId"), params.get("buildResultId")));
        assertTrue(params.containsKey("testReportId") && params.get("testReportId") == null);

        // Once the project has a linked PCS project, the report cell only tips that reports are
        // kept in PCS.
        ProjectSeed.project(seed, 0).put("linkPcsInfoList", JSONArray.parseArray("[{pcsProjectId:'9',pcsProjectName:'pcs'}]"));
        open(seed);
        runner.play("op push");
        runner.play("cell entryentity 1 testreportstatus");
        assertEquals("tip: 本制品所属项目已与PCS系统项目关联，可前往【PCS系统-项目-补丁发布】中填报和查看发布评审报告。", last(runner.current()));
    }

    @Test
    void selectPatchListsItsParameterAndReturnsTheTickedRow() throws Exception {
        runner = ProjectSeed.start(ProjectSeed.seed(), null);
        // Opened directly with a `patches` parameter, the picker lists both entries. The returned
        // row has lowercase keys, and its id and project id come back as numbers (11, 101).
        FormView select = runner.open("dcsplat_selectpatch",
            Map.of("patches", JSONArray.parseArray("[{id:'11',patchName:'p11',version:'V1',createTime:5,projectId:'101'},{id:'12',patchName:'p12'}]")));
        assertEquals(2, select.getModel().getEntryEntity("entryentity").size());
        select.getControl("btnok").click();
        assertEquals("tip: 请至少勾选一个补丁包。", last(select));
        runner.play("select entryentity 0");
        select.getControl("btnok").click();
        assertEquals("returned: {\"patchname\":\"p11\",\"createtime\":5,\"id\":11,\"version\":\"V1\",\"projectid\":101}",
            select.getRecord().get(select.getRecord().size() - 2));
    }

    @Test
    void rowsOpenTheirPagesWithTheProject() throws Exception {
        FormView page = open(ProjectSeed.seed());
        // Focus returns to the project page before each operation, so the operation runs against
        // its grid rather than the tab just opened.
        for (String operation : List.of("pushfile", "partbuild", "patchlist", "pushrecord", "checkmanage", "viewsuccesslog")) {
            runner.play("focus dcsplat_projectmgr");
            op(page, 0, operation);
        }
        runner.play("focus dcsplat_projectmgr");
        runner.play("item toolbarap viewwarehouse");
        List<String> forms = new ArrayList<>();
        // The regex strips the page suffix (", page " plus ten word characters) from each form
        // line, so the comparison does not depend on generated page ids.
        page.getRecord().stream().filter(line -> line.startsWith("form:")).forEach(line -> forms.add(line.replaceAll(", page \\w{10}", "")));
        assertEquals(List.of("form: dcsplat_metadatapush (MainNewTabPage)", "form: dcsplat_gitpartbuild \"部分构建\" (MainNewTabPage)",
            "form: dcsplat_patchlist \"制品列表\" (MainNewTabPage)", "form: dcsplat_pushrecord \"推送记录\" (MainNewTabPage)",
            "form: dcsplat_checkhistory \"签出管理\" (MainNewTabPage)", "form: dcsplat_buildlog (MainNewTabPage)",
            "form: dcsplat_warehousemanage (MainNewTabPage)"), forms);
        // The last tab opened, warehouse management, gets only the project number. Partial build
        // also gets the id 101, and the build log gets only `projectId`.
        assertEquals(Map.of("projectNumber", "P1"), runner.current().getFormShowParameter().getCustomParams());
        runner.play("focus dcsplat_gitpartbuild");
        assertEquals(Map.of("projectNumber", "P1", "id", 101L), runner.current().getFormShowParameter().getCustomParams());
        runner.play("focus dcsplat_buildlog");
        assertEquals(Map.of("projectId", 101L), runner.current().getFormShowParameter().getCustomParams());
    }

    @Test
    void logOperationsFollowTheLastBuildResult() throws Exception {
        FormView page = open(ProjectSeed.seed());
        EntryGrid grid = page.getControl("entryentity");
        OperationColumn column = page.getControl("operationcolumnap");
        List<String> shown = new ArrayList<>();
        // For each last build result, only the visible and unlocked `view` log operations are
        // collected: none for null, the success log for 1, the error log for 2 and the running log
        // for 3.
        for (String result : new String[] {null, "1", "2", "3"}) {
            page.getModel().setValue("lastbuildresult", result, 0);
            StringBuilder logs = new StringBuilder();
            for (OperationColItem item : grid.packageOperations(column, page.getModel().getEntryEntity("entryentity").get(0))) {
                if (item.getOperationKey().startsWith("view") && item.isVisible() && !item.isLocked()) {
                    logs.append(item.getOperationKey());
                }
            }
            shown.add(logs.toString());
        }
        assertEquals(List.of("", "viewsuccesslog", "viewerrorlog", "viewruninglog"), shown);
        // With the result left at "3", the running-log operation opens its page with the project
        // id.
        op(page, 0, "viewruninglog");
        assertEquals(Map.of("projectId", 101L), runner.current().getFormShowParameter().getCustomParams());
    }
}
