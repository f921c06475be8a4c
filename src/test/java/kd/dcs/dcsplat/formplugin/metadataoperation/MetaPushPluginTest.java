/*
 * Checks the metadata push page, which lists the user's changed metadata in a tree by cloud, app
 * and item, compares each chosen item with the GitLab repository, and pushes from a grid of at
 * most 100 rows. The page is opened through MetaPushSeed.start, and the seed is changed per test
 * to reach each opening check: no login, no linked project, production environment, and a login
 * that is not a member. Grid rows are read as number to checkresult pairs. Other tests cover
 * filtering, branch change, tree checking, add and remove, uploaded SQL scripts, help links and
 * clearing the local repository copies under gitBasePath.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import stub.runner.Runner;

class MetaPushPluginTest {

    private Runner runner;

    /**
     * Keeps the runner in the field so stop() closes it after every test.
     */
    private FormView open(JSONObject seed) throws Exception {
        runner = MetaPushSeed.start(seed);
        return runner.open("dcsplat_metadatapush", Map.of());
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    /**
     * A LinkedHashMap keeps grid row order, so tests can compare both the keys' order and each
     * checkresult.
     */
    private static Map<String, String> results(FormView page) {
        Map<String, String> results = new LinkedHashMap<>();
        page.getModel().getEntryEntity("entryentity").forEach(row -> results.put(row.getString("number"), row.getString("checkresult")));
        return results;
    }

    @Test
    void openingChecksEachStatusFirst() throws Exception {
        // This runner is built straight from the seed rather than through MetaPushSeed.start, and
        // the page then reports that no GitLab login exists.
        runner = new Runner(MetaPushSeed.seed());
        FormView page = runner.open("dcsplat_metadatapush", Map.of());
        assertTrue(page.getRecord().contains("confirm: 未登录GitLab账号，即将跳转到项目管理界面。 [OK]"));
        runner.answer(MessageBoxResult.OK);
        // After OK, the current form's parent is project management, and the push page itself
        // closes.
        assertEquals("dcsplat_projectmgr", runner.current().getParent().getFormShowParameter().getFormId());
        assertTrue(page.getRecord().contains("closed"));
        runner.close();

        JSONObject seed = MetaPushSeed.seed();
        // An empty dcsplat_linkproject list gives the not-linked message.
        seed.getJSONObject("entities").put("dcsplat_linkproject", new JSONArray());
        assertTrue(open(seed).getRecord().contains("confirm: 未关联协同开发平台的项目或项目的关联状态为“待确认”。即将跳转到项目管理界面。 [OK]"));
        runner.close();

        seed = MetaPushSeed.seed();
        // productEnv true gives the production message, and answering it closes the page as the
        // last record.
        seed.put("productEnv", true);
        page = open(seed);
        assertTrue(page.getRecord().contains("message: 生产环境禁止编辑元数据等定制开发操作，请使用非生产环境关联协同项目。"));
        runner.answer(MessageBoxResult.OK);
        assertEquals("closed", page.getRecord().get(page.getRecord().size() - 1));
        runner.close();

        seed = MetaPushSeed.seed();
        seed.getJSONObject("dcs").getJSONArray("links").add(JSON.parseObject("{id:2,projectId:102,dbUniqueId:'acc1',linkStatus:'related'}"));
        seed.getJSONObject("dcs").getJSONArray("projects").add(JSON.parseObject("{id:102,number:'P2',name:'Other',controlScope:'part',"
            + "limitClouds:[{limitCloudNumber:'zz'}],members:[{memberEMail:'dev@x.com',userCheckStatus:'0'}]}"));
        seed.getJSONObject("entities").getJSONArray("dcsplat_linkproject").add(JSON.parseObject("{id:2,project:102}"));
        page = open(seed);
        assertTrue(page.getRecord().contains("tip: 只有项目成员才有权推送元数据，请先将GitLab账号为“dev@x.com”的用户添加到项目“Other”的成员列表中。"));
        assertTrue(page.getRecord().contains("gitlabbranch: items [main=main]"));
    }

    @Test
    void openShowsTheUsersChangesOfTheDayAndFiltersThem() throws Exception {
        // Node ids come in tree order: the root, then cloud c1, app a1, and the items and info
        // nodes under them.
        FormView page = open(MetaPushSeed.seed());
        TreeView tree = page.getControl("metatreeview");
        assertEquals(List.of("firstNode", "c1", "CLOUDINFO-c1", "a1", "APPINFO-a1", "fs", "fo", "fn", "fi", "fd", "fq", "fc", "fx", "KSINFO-k1",
            "BURINFO-b1", "CRINFO-r9"), List.copyOf(tree.getNodes().keySet()));
        assertTrue(page.getRecord().containsAll(List.of("cmbmodifor: items [1001=dev] [1002=ann]", "gitlabbranch: items [dev=dev] [main=main]")));
        assertEquals("dev@x.com", page.getModel().getValue("gitlabuser"));

        // An earlier start date brings in a2 and fy. Picking modifier 1002 then narrows the tree
        // to app a2 and its item fa.
        page.getModel().setText("cmbmodifidate_startdate", "2024-06-11");
        assertTrue(tree.getNodes().keySet().containsAll(List.of("a2", "fy")));
        page.getModel().setText("cmbmodifor", "1002");
        assertEquals(List.of("firstNode", "c1", "CLOUDINFO-c1", "a2", "APPINFO-a2", "fa"), List.copyOf(tree.getNodes().keySet()));
    }

    @Test
    void branchChangeClearsTheGridAndBlankGoesBackToMain() throws Exception {
        FormView page = open(MetaPushSeed.seed());
        MetaPushSeed.add(page, "fs");
        // Changing the branch empties the grid, since its rows were compared against the other
        // branch.
        page.getModel().setText("gitlabbranch", "dev");
        assertTrue(page.getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(page.getRecord().contains("success: 分支已切换。"));
        // A blank branch falls back to main.
        page.getModel().setText("gitlabbranch", "");
        assertEquals("main", page.getModel().getValue("gitlabbranch"));
    }

    @Test
    void checkingAnItemChecksItsAppAndCloud() throws Exception {
        FormView page = open(MetaPushSeed.seed());
        TreeView tree = page.getControl("metatreeview");
        // Checking an item also checks its app and then its cloud, in that order.
        tree.userCheck("BURINFO-b1", true);
        assertEquals(List.of("BURINFO-b1", "APPINFO-a1", "CLOUDINFO-c1"), tree.getTreeState().getCheckedNodeIds());
    }

    @Test
    void addComparesEachItemWithTheRepositoryAndRemoves() throws Exception {
        FormView page = open(MetaPushSeed.seed());
        // Adding fs also adds rows ap and cl for its app and cloud, so rows run fs, ap, cl, fo,
        // fn... Indexes 4 to 8 (fn, fi, fd, fq, fc) have a non-zero checkresult and get the red
        // row style, while fx at 9 does not.
        MetaPushSeed.add(page, "fs", "fo", "fn", "fi", "fd", "fq", "fc", "fx");
        Map<String, String> expected = new LinkedHashMap<>();
        for (String result : "fs=0 ap=0 cl=0 fo=0 fn=1 fi=2 fd=2 fq=3 fc=4 fx=0".split(" ")) {
            expected.put(result.split("=")[0], result.split("=")[1]);
        }
        assertEquals(expected, results(page));
        assertTrue(page.getRecord().contains("entryentity: setRowStyle [4, 5, 6, 7, 8] #fb2323 #ffdbe0"));
        // Row 3 is fo, which holds its repository version 4000. Row 1 is ap, whose cloudingit is
        // read here.
        DynamicObject old = page.getModel().getEntryEntity("entryentity").get(3);
        assertEquals(List.of("4000", "1", "1"), List.of(old.getString("gitversion"), old.getString("appingit"), page.getModel().getEntryEntity("entryentity")
            .get(1).getString("cloudingit")));
        // The tree checks are cleared once the items are added.
        assertTrue(page.<TreeView>getControl("metatreeview").getTreeState().getCheckedNodeIds().isEmpty());

        // Remove with no selection only shows a tip.
        page.getControl("btnremove").click();
        assertTrue(page.getRecord().contains("tip: 请选择要执行移除的数据。"));
        // Rows 0 (fs) and 4 (fn) are removed. The ap and cl rows stay even though fs is gone.
        page.<EntryGrid>getControl("entryentity").selectRows(new int[]{0, 4}, 0);
        page.getControl("btnremove").click();
        assertEquals(List.of("ap", "cl", "fo", "fi", "fd", "fq", "fc", "fx"), List.copyOf(results(page).keySet()));
        page.getControl("btnallremove").click();
        assertTrue(page.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void addStopsAtAHundredRows() throws Exception {
        JSONObject seed = MetaPushSeed.seed();
        // 101 form metadata items are seeded under app a1, one more than the grid allows, so add
        // stops at 100 and shows the limit tip.
        String[] ids = new String[101];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = "m" + i;
            seed.getJSONObject("entities").getJSONArray("bos_formmeta").add(JSON.parseObject(String.format("{id:'%s',number:'%s',bizappid:'a1',isv:'isv1',"
                + "version:5000,modifydate:'2024-06-12 09:00:00',modifierid:1001}", ids[i], ids[i])));
        }
        FormView page = open(seed);
        MetaPushSeed.add(page, ids);
        assertEquals(100, page.getModel().getEntryEntity("entryentity").size());
        assertTrue(page.getRecord().contains("tip: 最多只能选择100条数据。"));
    }

    @Test
    void resultHelpGuideRefreshAndLocalCopies() throws Exception {
        FormView page = open(MetaPushSeed.seed());
        MetaPushSeed.add(page, "fn", "fq");
        EntryGrid grid = page.getControl("entryentity");
        grid.cellClick(0, "checkresult", false);
        grid.cellClick(1, "checkresult", false);
        grid.cellClick(3, "checkresult", false);
        page.getControl("labelap").click();
        // Once metaPushUrl is gone from the dcs cache, the second labelap click finds no guide.
        // The last four records are the help URLs from the row clicks followed by that tip.
        AppCache.get("dcs").remove("metaPushUrl");
        page.getControl("labelap").click();
        assertEquals(List.of("url: http://help/id", "url: http://help/qing", "url: http://help/push", "tip: 暂未找到操作指南。"),
            page.getRecord().subList(page.getRecord().size() - 4, page.getRecord().size()));

        // Refresh empties the grid, and a local copy of P1's main branch exists under gitBasePath.
        page.getControl("btnrefresh").click();
        assertTrue(page.getModel().getEntryEntity("entryentity").isEmpty());
        Path copies = Path.of(SystemParamServiceHelper.getParameter("gitBasePath"));
        assertTrue(Files.isDirectory(copies.resolve("P1/main")));
        // labelap1 deletes only the project's copy and keeps gitsign, while cleargitlabpath then
        // removes the whole gitBasePath directory.
        page.getControl("labelap1").click();
        assertFalse(Files.exists(copies.resolve("P1")));
        assertTrue(Files.exists(copies.resolve("gitsign")));
        page.getControl("cleargitlabpath").click();
        assertEquals("tip: delete success", page.getRecord().get(page.getRecord().size() - 1));
        assertFalse(Files.exists(copies));
    }

    @Test
    void uploadedSqlJoinsTheGridWithItsAppAndCloud(@TempDir Path dir) throws Exception {
        FormView page = open(MetaPushSeed.seed());
        List<String> tips = new java.util.ArrayList<>();
        // Each pair is a file name and its content. A null name leaves the app unset, and a null
        // content means nothing is uploaded. The five cases give the four tips in order, and the
        // last one closes the form.
        for (String[] file : new String[][]{{null, null}, {"", null}, {"bad-name.sql", "select 1"}, {"drop_it.sql", "drop table t"}, {"add_t.sql", "create table t"}}) {
            page.getControl("btnuploadsql").click();
            FormView upload = runner.current();
            if (file[0] != null) {
                upload.getModel().setValue("belongappid", "a1");
            }
            if (file[1] != null) {
                Files.writeString(dir.resolve(file[0]), file[1]);
                upload.<AttachmentPanel>getControl("sqlattachment").upload(Map.of("name", file[0], "url", dir.resolve(file[0]).toUri().toString()));
            }
            upload.getControl("btnok").click();
            tips.add(upload.getRecord().get(upload.getRecord().size() - 1));
            // A refused upload leaves the form open, so it is closed here to let the next click
            // start fresh.
            if (runner.current() == upload) {
                upload.close();
            }
        }
        assertEquals(List.of("tip: 请选择脚本所属应用。", "tip: 请上传需要构建的脚本文件", "tip: 文件“bad-name.sql”名称不符合规范，仅允许使用字母、数字与下划线的组合。",
            "tip: 文件“drop_it.sql”内存在禁止上传的SQL内容，请修改后再上传。", "closed"), tips);
        // The SQL row follows the cl and ap rows, and its name gets a 14-digit suffix after the
        // file's base name.
        assertEquals(List.of("cl", "ap", "add_t.sql"), List.copyOf(results(page).keySet()));
        DynamicObject sql = page.getModel().getEntryEntity("entryentity").get(2);
        assertEquals(List.of("sql", "dbschema", "r1", "1", "0"), List.of(sql.getString("metatype"), sql.getString("sqltype"), sql.getString("dbroute"),
            sql.getString("appingit"), sql.getString("checkresult")));
        assertTrue(sql.getString("name").matches("add_t_\\d{14}"));

        Files.writeString(dir.resolve("add_u.sql"), "create table u");
        page.getControl("btnuploadsql").click();
        runner.current().getModel().setValue("belongappid", "a1");
        // add_t.sql is uploaded again with add_u.sql, but the grid gains only add_u.sql, so a
        // script already in the grid is not added twice.
        for (String name : List.of("add_t.sql", "add_u.sql")) {
            runner.current().<AttachmentPanel>getControl("sqlattachment").upload(Map.of("name", name, "url", dir.resolve(name).toUri().toString()));
        }
        runner.current().getControl("btnok").click();
        assertEquals(List.of("cl", "ap", "add_t.sql", "add_u.sql"), List.copyOf(results(page).keySet()));
    }

    @Test
    void homePageCodeOpensThatApp() throws Exception {
        runner = MetaPushSeed.start(MetaPushSeed.seed());
        // Opening home with code "ap" leads to the push page with cloud c1 and app a1 already
        // expanded in the tree.
        runner.open("dcsplat_home", Map.of("code", "ap"));
        TreeView tree = runner.current().getControl("metatreeview");
        assertTrue(tree.getNodes().get("a1").isIsOpened() && tree.getNodes().get("c1").isIsOpened());
    }
}
