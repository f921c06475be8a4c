/*
 * Checks how the warehouse page loads a project: its field values, branch list and repository tree
 * on open, and the fallbacks for a deleted or blank branch. It also covers the filterVersion entry
 * point, switching projects and branches, and the grid that each tree node fills. Tree node ids
 * join cloud, app and type with '=', such as dc=bd=meta. Each test builds its own seed and opens
 * the page through the local open overload. The check results read back are 0 equal, 1 other id, 2
 * older, 3 checked out, and 4 newer or absent from the data center.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;

class WarehousemanagePluginTest extends WareTest {

    private FormView open(JSONObject seed, Map<String, Object> params) throws Exception {
        return open(seed, "dcsplat_warehousemanage", params);
    }

    private static List<String> nodes(FormView view) {
        // Node ids in the order the tree's map keeps them.
        return List.copyOf(view.<TreeView>getControl("metatreeview").getNodes().keySet());
    }

    /** The operation items the rows show, as "number:item item". */
    private static List<String> operations(FormView view) {
        // For each row, the keys of the operation-column items that are visible and not locked,
        // joined by spaces; a row with no such items gives "number:".
        EntryGrid grid = view.getControl("entryentity");
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("number") + ":" + grid
            .packageOperations(view.<OperationColumn>getControl("operationcolumnap"), row).stream()
            .filter(item -> item.isVisible() && !item.isLocked()).map(OperationColItem::getOperationKey).collect(Collectors.joining(" ")))
            .collect(Collectors.toList());
    }

    @Test
    void opensWithTheProjectsBranchesAndRepositoryTree() throws Exception {
        FormView view = open(seed(0), Map.of("projectNumber", "P1"));

        // The whole value map right after open: P1, its default branch main, the logged-in
        // account, and showalltree false, which limits the tree.
        assertEquals(Map.of("projectinfo", "P1", "gitlabbranch", "main", "gitaccount", "dev@x.com", "showalltree", false), view.getModel().getValues());
        assertTrue(view.getRecord().contains("gitlabbranch: items [dev=dev] [main=main]"));
        assertTrue(nodes(view).containsAll(List.of("dc=bd", "dc=bd=meta", "dc=bd=sql", "dc=bd=ksc", "dc=bd=bur", "dc=bd=cr", "dc=mm", "dc=mm=meta")));
        assertFalse(view.getRecord().stream().anyMatch(line -> line.startsWith("error") || line.startsWith("success")));
    }

    @Test
    void aDeletedDefaultBranchFallsBackToMain() throws Exception {
        JSONObject seed = seed(0);
        // A default branch that the repository does not have.
        project(seed).put("branchName", "gone");
        FormView view = open(seed, Map.of("projectNumber", "P1"));

        assertTrue(view.getRecord().contains("tip: 当前默认分支已被删除，已切换为main分支。"));
        assertEquals("main", view.getModel().getValue("gitlabbranch"));
    }

    @Test
    void aFilterVersionShowsItsAppsMetadataUntilTheWholeTreeIsAsked() throws Exception {
        // With no projectNumber, P1 is found from the cloud and app of the filter. Only bd's
        // metadata rows are listed, without the script ks1 that the dc=bd node adds.
        FormView view = open(seed(0), Map.of("filterVersion", "{\"cloudNumber\":\"dc\",\"appNumber\":[\"bd\"]}"));

        assertEquals("P1", view.getModel().getValue("projectinfo"));
        assertFalse(nodes(view).contains("dc=mm"));
        assertEquals(List.of("bd:0", "dc:2", "f_new:4", "f_old:2", "f_other:1", "f_out:3", "f_same:0"), rows(view));

        view.getModel().setValue("showalltree", true);
        assertTrue(nodes(view).contains("dc=mm"));
    }

    @Test
    void branchesAndProjectsSwitchTheTree() throws Exception {
        JSONObject seed = seed(0);
        // Adds a second linked project, P2, whose repository is on branch release and holds cloud
        // xc with app xa.
        seed.getJSONObject("entities").getJSONArray("dcsplat_linkproject").add(JSON.parseObject("{id:2,project:12}"));
        seed.getJSONObject("dcs").getJSONArray("links").add(JSON.parseObject("{projectId:12,dbUniqueId:'u1',linkStatus:'related'}"));
        seed.getJSONObject("dcs").getJSONArray("projects").add(JSON.parseObject("{id:12,number:'P2',name:'Two',controlScope:'all',branchName:'release',"
            + "members:[{memberEMail:'dev@x.com',userCheckStatus:'1'}],repo:{defaultBranch:'release',branches:{release:[{message:'init',author:'a@x.com',"
            + "files:{'datamodel/xc/datamodel.xml':'<Package><ver>1.5</ver><apps><app>xa</app></apps></Package>'}}]}}}"));
        // Without a project parameter no project is chosen, so the tree is empty.
        FormView view = open(seed, Map.of());
        assertTrue(nodes(view).isEmpty());

        view.getModel().setValue("projectinfo", "P2");
        assertEquals("release", view.getModel().getValue("gitlabbranch"));
        assertEquals(List.of("xc=xa"), nodes(view).stream().filter(id -> id.endsWith("xa")).collect(Collectors.toList()));

        view.getModel().setValue("projectinfo", "P1");
        view.getModel().setValue("gitlabbranch", "dev");
        assertEquals("success: 分支已切换。", last(view));
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=meta");
        // f_dev has no bos_formmeta row and shows 4.
        assertTrue(rows(view).contains("f_dev:4"));

        // The blank branch falls back to main, and a refresh after that leaves the grid empty.
        view.getModel().setValue("gitlabbranch", " ");
        assertEquals("main", view.getModel().getValue("gitlabbranch"));
        view.getControl("btnrefresh").click();
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void rowsAreComparedWithTheDataCenterByType() throws Exception {
        FormView view = open(seed(0), Map.of("projectNumber", "P1"));
        TreeView tree = view.getControl("metatreeview");

        tree.treeNodeClick(null, "dc=bd");
        // Forms by id and version; the app and the cloud by their dates; scripts always 0.
        assertEquals(List.of("bd:0", "dc:2", "f_new:4", "f_old:2", "f_other:1", "f_out:3", "f_same:0", "ks1:0"), rows(view));
        // Only row 4 (the id conflict) gets a background colour. The older rows 1 and 3 share its
        // text colour, and the newer row 2 and the checked-out row 5 each have their own.
        assertTrue(view.getRecord().containsAll(List.of("entryentity: setRowStyle [4] #fb2323 #ffdbe0", "entryentity: setRowStyle [1, 3] #fb2323 null",
            "entryentity: setRowStyle [2] #FF991C null", "entryentity: setRowStyle [5] #276FF5 null")));
        // Delete is offered on each row checked here; revert appears only on f_new, whose file is
        // newer.
        assertEquals(List.of("bd:delete", "dc:delete", "f_new:revert delete"), operations(view).subList(0, 3));
        assertEquals("ks1:delete", operations(view).get(7));

        // The SQL row shows 0 and the save button is hidden; selecting the script node shows the
        // button again.
        tree.treeNodeClick(null, "dc=bd=sql");
        assertEquals(List.of("s1.sql:0"), rows(view));
        assertEquals(Boolean.FALSE, view.getVisible("savetodb"));
        tree.treeNodeClick(null, "dc=bd=cr");
        assertEquals(List.of("f_new_f_same_CR1:0"), rows(view));
        // The data center's id of the conversion rule comes from the CR1 row in
        // T_BOTP_ConvertRule.
        assertEquals("CR1", view.getModel().getValue("dbmetaid", 0));
        tree.treeNodeClick(null, "dc=bd=bur");
        assertEquals(List.of("bur1:0"), rows(view));
        tree.treeNodeClick(null, "dc=bd=ksc");
        assertEquals(Boolean.TRUE, view.getVisible("savetodb"));

        tree.treeNodeClick(null, "dc=mm");
        // App mm has only an SQL file, so its app, metadata and conversion nodes each give their
        // own tip instead of rows.
        assertEquals("tip: 当前应用下无数据。", last(view));
        tree.treeNodeClick(null, "dc=mm=meta");
        assertEquals("tip: 当前应用下没有元数据。", last(view));
        tree.treeNodeClick(null, "dc=mm=cr");
        assertEquals("tip: 当前应用下没有单据转换。", last(view));
    }

    @Test
    void onlyAConflictOpensItsHelpLink() throws Exception {
        FormView view = open(seed(0), Map.of("projectNumber", "P1"));
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=meta");
        EntryGrid grid = view.getControl("entryentity");

        // Row 4 is f_other (result 1): clicking its check result opens the help link from appCache
        // dcs.idDiscord. Row 3 (older) and another column of row 4 open nothing.
        grid.cellClick(4, "checkresult", false);
        assertEquals("url: http://help/id", last(view));
        grid.cellClick(3, "checkresult", false);
        grid.cellClick(4, "name", false);
        assertEquals("url: http://help/id", last(view));
        assertEquals(1, view.getRecord().stream().filter(line -> line.startsWith("url")).count());
    }
}
