/*
 * Tests the dcsplat_gitpartbuild page on the WareTest seed; the page picks files from project P1's
 * repository tree and starts a part build of them. Nodes checked in the tree go into a grid
 * through the add operation, which is capped per pass. partbuild opens the build dialog for the
 * grid, while btnok starts a build straight from the checked nodes and records it on the seed's
 * project. The tests cover adding and removing rows, switching branch, both limits, and a branch
 * that cannot be pulled.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

class SelectDataBuildPluginTest extends WareTest {

    private FormView open(JSONObject seed) throws Exception {
        // id 11 is handed on to the build dialog this page opens.
        return open(seed, "dcsplat_gitpartbuild", Map.of("projectNumber", "P1", "id", 11L));
    }

    private static List<String> numbers(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    void buildsFilesChosenFromTheRepository() throws Exception {
        JSONObject seed = seed(0);
        FormView view = open(seed);
        TreeView tree = view.getControl("treeviewap");
        // Group nodes are named cloud=app=kind, one per kind of file.
        assertTrue(tree.getNodes().keySet().containsAll(List.of("dc=bd=meta", "dc=bd=sql", "dc=bd=ksc", "dc=bd=bur", "dc=bd=cr", "dc=mm=sql")));
        // Opening the page reports neither success nor an error.
        assertFalse(view.getRecord().stream().anyMatch(line -> line.startsWith("success") || line.startsWith("error")));

        tree.userExpand("dc=bd=meta");
        tree.userCheck("dc=bd=sql", true);
        tree.userCheck("dc=bd=METADATA=f_new", true);
        view.doOperation("add");
        // Adding f_new a second time still leaves one row for it.
        tree.userCheck("dc=bd=METADATA=f_new", true);
        view.doOperation("add");
        assertEquals(List.of("s1.sql", "f_new"), numbers(view));
        assertEquals("[{\"appName\":\"bd\",\"cloudName\":\"dc\",\"fileName\":\"" + APP + "metadata/f_new.dym\"}]", view.getModel().getValue("filename", 1));
        // After an add pass the tree has no checked nodes left.
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());

        view.<EntryGrid>getControl("entryentity").selectRows(0);
        view.doOperation("remove");
        assertEquals(List.of("f_new"), numbers(view));
        view.doOperation("partbuild");
        assertEquals("form: dcsplat_partbuild (Modal)", last(view));
        // The dialog gets the same id the page was opened with.
        assertEquals(11L, runner.current().getFormShowParameter().getCustomParam("id"));
        runner.current().close();
        view.doOperation("clear");
        view.doOperation("partbuild");
        // With the grid cleared there is nothing to build.
        assertEquals("tip: 请选择需要构建的数据。", last(view));

        view.getModel().setValue("gitlabbranch", "dev");
        assertEquals("success: 分支已切换。", last(view));
        tree.userCheck("dc=bd=ksc", true);
        view.getModel().setValue("codebuild", true);
        // btnok builds from the checked ksc node even though the grid is empty, then returns true
        // to its caller and closes.
        view.getControl("btnok").click();
        assertEquals(List.of("returned: true", "closed"), view.getRecord().subList(view.getRecord().size() - 2, view.getRecord().size()));
        JSONObject project = project(seed);
        JSONObject build = project.getJSONArray("builds").getJSONObject(0);
        // The build runs on dev and includes code because codebuild is set; it leaves the project
        // marked as building with "3".
        assertEquals(List.of("3", "3", "partMetadataAndCode", "dev", APP + "metadata/ks1.ksc"), List.of(project.getString("lastBuildResult"), build.getString("runResult"),
            build.getString("buildContent"), build.getString("buildBranch"), build.getJSONArray("metadataFileInfoList").getJSONObject(0).getString("fileName")));

        FormView again = runner.open("dcsplat_gitpartbuild", Map.of("projectNumber", "P1", "id", 11L));
        again.<TreeView>getControl("treeviewap").userCheck("dc=bd=bur", true);
        again.getControl("btnok").click();
        // A second page can't start a build while the project is still marked as building.
        assertEquals("error: 发起部分包构建异常：项目正在构建中，请等待构建完成。。", last(again));
    }

    @Test
    void aPassTakesAtMostOneHundredRowsAndABuildAtMostOneHundredTenNodes() throws Exception {
        JSONObject seed = seed(110);
        FormView view = open(seed);
        TreeView tree = view.getControl("treeviewap");
        tree.userCheck("dc=bd=meta", true);
        // Checking the meta group here selects 118 nodes.
        assertEquals(118, tree.getTreeState().getSelectedNodes().size());

        // 118 nodes exceed the 110-node build limit, so btnok refuses and no build is recorded.
        view.getControl("btnok").click();
        assertEquals("tip: 选择的元数据数量超过上限。", last(view));
        assertNull(project(seed).get("builds"));

        // add stops at 100 rows and says so in a tip.
        view.doOperation("add");
        assertEquals("tip: 最多只能选择100条数据。", last(view));
        assertEquals(100, numbers(view).size());
    }

    @Test
    void aBranchThatCannotBePulledIsNotShownAsSwitched() throws Exception {
        JSONObject seed = seed(0);
        FormView view = open(seed);
        // Deleting dev in the bare repository before the switch makes pulling dev fail.
        try (Git git = Git.open(bare())) {
            git.branchDelete().setBranchNames("dev").setForce(true).call();
        }
        view.getModel().setValue("gitlabbranch", "dev");
        assertTrue(view.getRecord().stream().anyMatch(line -> line.startsWith("error: 同步git信息失败")));
        // The failure is reported, and the branch-switched success message never appears.
        assertFalse(view.getRecord().contains("success: 分支已切换。"));
    }
}
