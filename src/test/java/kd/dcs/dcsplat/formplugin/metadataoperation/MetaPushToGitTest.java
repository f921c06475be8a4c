/*
 * Drives the dcsplat_metadatapush page through the stub Runner on MetaPushSeed's data and checks
 * what pushing and part building do. Each test opens the page with open(), picks items in the tree
 * and pushes them with push(). It then reads the result dialog's fields, the page's record of
 * messages, and the seed's project, where pushes and builds are recorded. After a push it reads
 * files back from the repository. A test that needs different data edits seed before open(), and
 * stop() closes the runner after every test.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import stub.runner.Runner;

class MetaPushToGitTest {

    /**
     * Set by open() and used by every helper that needs the view currently on top.
     */
    private Runner runner;

    /**
     * JUnit makes a new instance for each test, so this is null at the start unless the test
     * builds its own seed first.
     */
    private JSONObject seed;

    private FormView open() throws Exception {
        // Keeps a seed the test prepared; otherwise it builds the default one.
        seed = seed == null ? MetaPushSeed.seed() : seed;
        runner = MetaPushSeed.start(seed);
        return runner.open("dcsplat_metadatapush", Map.of());
    }

    @AfterEach
    void stop() {
        runner.close();
        // The first test sets this property to place the script's source file, and clearing it
        // keeps that value out of later tests.
        System.clearProperty("kingscript.product.module");
    }

    /** Pushes the grid with the message; the dialog that opens for the result. */
    private FormView push(FormView page) {
        // btnpush opens the message dialog, which becomes runner.current(); the message must be
        // set on it before the push operation runs.
        page.getControl("btnpush").click();
        runner.current().getModel().setValue("PUSHCONTENT", "my change");
        runner.current().doOperation("push");
        // After the push, the current view is the result dialog, no longer the message dialog.
        return runner.current();
    }

    /** Adds a new form, pushes it and asks for a part build; the part build dialog. */
    private FormView partBuild(FormView page) {
        // fx is in the data center but not in the repository, so it pushes; the part build is then
        // asked for from the result dialog.
        MetaPushSeed.add(page, "fx");
        push(page).doOperation("partbuild");
        return runner.current();
    }

    /** Adds the node to the grid without the app and cloud nodes that checking it checks. */
    private static void addAlone(FormView page, String nodeId, String... appNode) {
        TreeView tree = page.getControl("metatreeview");
        tree.userCheck(nodeId, true);
        // Unchecking the given app nodes and cloud c1 leaves only the one node checked when btnadd
        // is clicked. For fy the app node passed is APPINFO-a2; for an app node none is passed, so
        // only the cloud is unchecked.
        List.of(appNode).forEach(app -> tree.userCheck(app, false));
        tree.userCheck("CLOUDINFO-c1", false);
        page.getControl("btnadd").click();
    }

    private String last(FormView view) {
        // The newest line of the view's record, written as "kind: text", for example "tip: ..." or
        // "error: ...".
        return view.getRecord().get(view.getRecord().size() - 1);
    }

    @Test
    void pushCommitsEachKindOfItemInTheRepositoryLayout(@TempDir Path dir) throws Exception {
        FormView page = open();
        // The file lives in JUnit's temporary folder and is uploaded by its file URI.
        Files.writeString(dir.resolve("add_t.sql"), "create table t");
        page.getControl("btnuploadsql").click();
        runner.current().getModel().setValue("belongappid", "a1");
        // The preinsdata type decides the folder: the file lands under preinsdata/ in app ap and
        // is listed in ap.xml. The a2 upload below sets no type and lands under dbschema/.
        runner.current().getModel().setValue("sqltype", "preinsdata");
        runner.current().<AttachmentPanel>getControl("sqlattachment").upload(Map.of("name", "add_t.sql", "url", dir.resolve("add_t.sql").toUri().toString()));
        runner.current().getControl("btnok").click();
        MetaPushSeed.add(page, "fo", "fn", "fx", "KSINFO-k1", "BURINFO-b1", "CRINFO-r9");
        // The form makes up the SQL row's name, so it is read from the row instead of being
        // written out here.
        String sqlName = page.getModel().getEntryEntity("entryentity").get(2).getString("name");

        // With this property set, the script's source goes to kscript/@demo/ks.ts beside the
        // ks.ksc metadata.
        System.setProperty("kingscript.product.module", "demo");
        // Marks fo as checked out after it was added; the push below still commits fo.
        MetaPushSeed.project(seed).getJSONArray("checkOuts").add(JSON.parseObject("{number:'fo',checkStatus:'1'}"));
        FormView result = push(page);
        assertEquals("dcsplat_pushresult", result.getFormShowParameter().getFormId());
        // The count works out as follows. The seven picked items plus the app and cloud nodes
        // checked along with them make nine. fn is refused because its data center version 5000 is
        // below the repository's 6000, which leaves eight.
        assertEquals("成功推送8个元数据，推送失败1个元数据。", result.getModel().getValue("tiptext"));
        DynamicObject failed = result.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(List.of("fn", "数据中心版本低于仓库版本"), List.of(failed.getString("number"), failed.getString("errortext")));

        Map<String, String> files = MetaPushSeed.repository(seed);
        String app = "datamodel/cl/1.5/main/ap/";
        for (String file : List.of("fo.dym", "fx.dym", "ks.ksc", "bu.bur", "fs_fo_r9.cr", "ap.app", "cl.cld")) {
            assertTrue(files.containsKey(MetaPushSeed.META + file), file);
        }
        // fo's file now carries the data center's version 5000 instead of the repository's 4000.
        assertTrue(files.get(MetaPushSeed.META + "fo.dym").contains("version=\"5000\""));
        assertEquals("let a = 1;", files.get(app + "kscript/@demo/ks.ts"));
        assertEquals("create table t", files.get(app + "preinsdata/" + sqlName + ".sql"));
        // The app file lists the SQL with the app's dbroute r1 and its type.
        assertTrue(files.get(app + "ap.xml").contains("<sql dbroute=\"r1\" type=\"preinsdata\">preinsdata/" + sqlName + ".sql</sql>"));
        JSONObject pushed = MetaPushSeed.project(seed).getJSONArray("gitPushes").getJSONObject(0);
        // The recorded push lists the same eight items, each with its cloud, app and path.
        assertEquals(8, pushed.getJSONArray("metadataFileInfoList").size());
        assertTrue(pushed.getJSONArray("metadataFileInfoList").contains(JSON.parseObject("{cloudName:'cl',appName:'ap',fileName:'" + MetaPushSeed.META + "fx.dym'}")));

        result.close();
        page.getControl("btnallremove").click();
        MetaPushSeed.add(page, "fo", "fx", "KSINFO-k1", "BURINFO-b1", "CRINFO-r9");
        // Re-adding the pushed items shows check result "0" on every row, with the git id equal to
        // the data center id, since the repository now holds what was pushed.
        page.getModel().getEntryEntity("entryentity").forEach(row -> assertEquals(List.of("0", row.getString("dbmetaid")),
            List.of(row.getString("checkresult"), row.getString("gitmetaid"))));

        page.getControl("btnallremove").click();
        page.getControl("btnuploadsql").click();
        runner.current().getModel().setValue("belongappid", "a2");
        runner.current().<AttachmentPanel>getControl("sqlattachment").upload(Map.of("name", "add_t.sql", "url", dir.resolve("add_t.sql").toUri().toString()));
        runner.current().getControl("btnok").click();
        // Three items go: the SQL file plus ap2's app node and the cloud node.
        assertEquals("成功推送3个元数据。", push(page).getModel().getValue("tiptext"));
        String app2 = "datamodel/cl/1.5/main/ap2/";
        // The pushed SQL name carries a 14-digit stamp, which is removed so the name compares as
        // add_t_.sql. fd.dym is filtered out because it was already in the seed's repository. Keys
        // come in TreeMap order.
        assertEquals(List.of(app2 + "ap2.xml", app2 + "dbschema/add_t_.sql", app2 + "metadata/ap2.app", app2 + "metadata/cl.cld"), MetaPushSeed.repository(seed)
            .keySet().stream().filter(file -> file.startsWith(app2) && !file.endsWith("fd.dym")).map(file -> file.replaceAll("\\d{14}", "")).toList());
    }

    @Test
    void partBuildStartsAndPollingEndsWhenTheServerReportsTheBuildDone() throws Exception {
        FormView page = open();
        FormView build = partBuild(page);
        assertEquals("dcsplat_partbuild", build.getFormShowParameter().getFormId());
        // A code build asked for without a build version is refused, and nothing starts.
        build.getModel().setValue("codebuild", true);
        build.doOperation("partbuild");
        assertEquals("error: 请选择构建版本。", last(build));
        build.getModel().setValue("codebuild", false);
        build.doOperation("partbuild");

        assertTrue(page.getRecord().containsAll(List.of("success: 发起构建成功。", "visible btnpushloading = true")));
        // Index 1 is the build just started, since the seed's project held one build before.
        JSONObject started = MetaPushSeed.project(seed).getJSONArray("builds").getJSONObject(1);
        // runResult and lastBuildResult both read "3" while the build runs; the content is the
        // metadata-only part build on main.
        assertEquals(List.of("3", "partMetadata", "main", "3"), List.of(started.getString("runResult"), started.getString("buildContent"),
            started.getString("buildBranch"), MetaPushSeed.project(seed).getString("lastBuildResult")));
        // The three are fx plus its app and cloud entries.
        assertEquals(3, started.getJSONArray("metadataFileInfoList").size());
        page.getControl("btnpushloading").click();
        assertEquals("tip: 请等待构建完成后再推送天梯。", last(page));

        // The first countdown tick finds the build still running and counts down another 30
        // seconds. The second tick finds it ended, hides the loading button and leaves the build's
        // runResult at "1".
        runner.play("countdown countdownap");
        assertEquals("countdownap: counts down 30s", last(page));
        runner.play("countdown countdownap");
        assertEquals("visible btnpushloading = false", last(page));
        assertEquals("1", started.getString("runResult"));
    }

    @Test
    void partBuildIsRefusedWhileTheProjectBuilds() throws Exception {
        FormView page = open();
        FormView build = partBuild(page);
        // Set after the dialog is open, so the running build is found when the operation runs, not
        // when the dialog opens.
        MetaPushSeed.project(seed).put("lastBuildResult", "3");
        build.doOperation("partbuild");
        assertEquals("error: 项目正在构建中，请等待构建完成。", last(page));
        // Still only the seed's one build: nothing new was recorded.
        assertEquals(1, MetaPushSeed.project(seed).getJSONArray("builds").size());
    }

    @Test
    void pushRefusesWhatCannotGoAndReportsWhenNothingWent() throws Exception {
        seed = MetaPushSeed.seed();
        // A second cloud with no app, used at the end to push a cloud on its own.
        seed.getJSONObject("entities").getJSONArray("bos_devportal_bizcloud").add(JSON.parseObject(
            "{id:'c2',number:'cl2',name:'Cloud2',isv:'isv1',modifydate:'2024-06-12 09:00:00',modifier:1001}"));
        FormView page = open();
        page.getControl("btnpush").click();
        assertEquals("tip: 请先添加需要推送的元数据。", last(page));
        // fn is newer in the repository, so the only chosen item fails its check and nothing can
        // be pushed.
        addAlone(page, "fn", "APPINFO-a1");
        page.getControl("btnpush").click();
        assertEquals("tip: 已选的所有元数据检查不通过，无法推送。", last(page));

        // Moves the modify-date filter a day back so that fy, changed earlier than the other
        // forms, shows up in the tree.
        page.getModel().setText("cmbmodifidate_startdate", "2024-06-11");
        // Each row holds the node to add, its shown name, the parent kind the repository lacks,
        // and then the app nodes to uncheck. fy is pushed without its app, and APPINFO-a2 is
        // pushed without its cloud; for that row copyOfRange gives an empty array.
        for (String[] item : new String[][]{{"fy", "Form fy", "应用", "APPINFO-a2"}, {"APPINFO-a2", "App2-应用信息", "云"}}) {
            page.getControl("btnallremove").click();
            addAlone(page, item[0], Arrays.copyOfRange(item, 3, item.length));
            push(page);
            assertEquals(String.format("error: 项目仓库中不存在”%s“对应的%s信息，请添加%s信息后再推送到仓库。", item[1], item[2], item[2]), last(page));
        }
        page.getControl("btnallremove").click();
        MetaPushSeed.add(page, "CLOUDINFO-c2");
        FormView fail = push(page);
        assertEquals("dcsplat_commitfail", fail.getFormShowParameter().getFormId());
        DynamicObject row = fail.getModel().getEntryEntity("entryentity").get(0);
        // A cloud can only be pushed together with at least one of its apps.
        assertEquals(List.of("cl2", "至少需要选择一个云下的应用"), List.of(row.getString("number"), row.getString("errortext")));
        // No push was ever recorded in this test, so nothing reached the repository.
        assertNull(MetaPushSeed.project(seed).get("gitPushes"));
    }

    @Test
    void ladderPushWaitsForTheBuildThenPushesTheChosenPatch() throws Exception {
        seed = MetaPushSeed.seed();
        MetaPushSeed.project(seed).put("privateLink", true);
        // The copy becomes project 102, linked below to the same data center and isv. members gets
        // a fresh array, so changing 102's membership later leaves 101's alone.
        JSONObject other = (JSONObject) MetaPushSeed.project(seed).clone();
        other.putAll(Map.of("id", 102, "number", "P2", "name", "Other", "members", JSON.parseArray("[{memberEMail:'dev@x.com',userCheckStatus:'1'}]")));
        seed.getJSONObject("dcs").getJSONArray("projects").add(other);
        seed.getJSONObject("dcs").getJSONArray("links").add(JSON.parseObject("{id:2,projectId:102,dbUniqueId:'acc1',isvCodeBack:'isv1',linkStatus:'related'}"));
        seed.getJSONObject("entities").getJSONArray("dcsplat_linkproject").add(JSON.parseObject("{id:2,project:102}"));
        FormView page = open();
        // Set after open, so the first ladder click finds project 101 still building and names it
        // in the tip.
        MetaPushSeed.project(seed).put("lastBuildResult", "3");
        page.getControl("btnpushladder").click();
        assertEquals("tip: 请先等待项目“Proj”构建成功再推送天梯。", last(page));

        for (String deployModel : List.of("public", "private")) {
            page.getControl("btnpushladder").click();
            FormView patches = runner.current();
            assertEquals("dcsplat_patchfromproject", patches.getFormShowParameter().getFormId());
            if ("public".equals(deployModel)) {
                // With the user's member status set to "0" on project 102, choosing 102 is refused
                // and no patches load.
                other.getJSONArray("members").getJSONObject(0).put("userCheckStatus", "0");
                patches.getModel().setValue("projectlistcombo", "102");
                assertEquals("error: 当前GitLab账号未在该项目成员中。", last(patches));
                assertTrue(patches.getModel().getEntryEntity("entryentity").isEmpty());
            }
            // The deploy model of the returned patch decides the path: public opens an environment
            // picker first, while private pushes at once.
            patches.returnDataToParent(Map.of("id", 1L, "projectid", 101L, "deploymodel", deployModel));
            patches.close();
            if ("public".equals(deployModel)) {
                FormView envs = runner.current();
                // The picker receives the project's ladderEnvs as its envs parameter.
                assertEquals("https://t1.x.com", ((JSONArray) envs.getFormShowParameter().getCustomParam("envs")).getJSONObject(0).getString("domain"));
                envs.returnDataToParent(new DynamicObject("env", Map.of("domain", "https://t1.x.com")));
                envs.close();
            }
            assertEquals("success: 补丁推送成功。", last(page));
        }
        // One push of each model was recorded on project 101.
        assertEquals(List.of(1, 1), List.of(MetaPushSeed.project(seed).getJSONArray("publicPushes").size(),
            MetaPushSeed.project(seed).getJSONArray("privatePushes").size()));
    }
}
