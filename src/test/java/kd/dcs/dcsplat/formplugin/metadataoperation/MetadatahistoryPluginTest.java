/*
 * Tests reverting a form to an older repository version from the dcsplat_warehousemanage page,
 * using WareTest's seed, repository and helpers. start() adds two commits to main, one deleting
 * f_old and one putting it back, then opens the page for P1 and lists app bd's metadata. history()
 * opens a form's history from a grid row, and act() works on a history row. The tests check the
 * diff dialog, the confirmation, and the form's version in the data center and the repository
 * after a revert. They also check refusals for deleted versions, a locked GitLab and a form barred
 * from reverting.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;

class MetadatahistoryPluginTest extends WareTest {

    @BeforeEach
    void start() throws Exception {
        JSONObject seed = seed(0);
        // A HashMap is used because Map.of rejects null values; the null content stands for f_old
        // being deleted in that commit.
        Map<String, Object> dropped = new HashMap<>();
        dropped.put(APP + "metadata/f_old.dym", null);
        // Appended after the seed's commits, so f_old's history reads newest first: "old back",
        // "old dropped", "init".
        project(seed).getJSONObject("repo").getJSONObject("branches").getJSONArray("main")
            .addAll(List.of(commit("old dropped", dropped), commit("old back", Map.of(APP + "metadata/f_old.dym", dym("f_old", "f_old", 150)))));
        open(seed, "dcsplat_warehousemanage", Map.of("projectNumber", "P1"));
        // Clicking the meta node of app bd under cloud dc fills the grid that history() picks rows
        // from.
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=meta");
    }

    private FormView history(int row) {
        view.<EntryGrid>getControl("entryentity").selectRows(row);
        // revert opens the history view of the selected row's form, and that view becomes the
        // current one.
        view.doOperation("revert");
        return runner.current();
    }

    private static void act(FormView history, int row, String operation) {
        history.<EntryGrid>getControl("entryentity").selectRows(row);
        // btnok is a button and is clicked; compare and the other names are run as operations.
        if ("btnok".equals(operation)) {
            history.getControl(operation).click();
        } else {
            history.doOperation(operation);
        }
    }

    private static List<String> column(FormView history, String field) {
        return history.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void revertsAFormToAVersionOfItsHistory() {
        FormView history = history(6);
        assertEquals(List.of("P1", "main", APP + "metadata/f_same.dym"), List.of(history.getFormShowParameter().getCustomParam("projectNumber"),
            history.getFormShowParameter().getCustomParam("branchname"), history.getFormShowParameter().getCustomParam("fileGitPath")));
        assertEquals(List.of("same again", "init"), column(history, "committext"));
        // A time starting with 1970 would mean a zero timestamp, so this checks that the time
        // comes from the commit.
        assertFalse(column(history, "committime").get(1).startsWith("1970"));

        act(history, 1, "compare");
        FormView diff = runner.current();
        assertEquals("bos_devp_metadatadiff", diff.getFormShowParameter().getFormId());
        // The older version 50 from init is the base side, and the current version 100 is the
        // other side.
        assertTrue(diff.getFormShowParameter().getCustomParam("baseDym").toString().contains("version=\"50\""));
        assertTrue(diff.getFormShowParameter().getCustomParam("lastDym").toString().contains("version=\"100\""));
        assertEquals(List.of("history", "current"), List.of(diff.getFormShowParameter().getCustomParam("oldCommitId"),
            diff.getFormShowParameter().getCustomParam("newCommitId")));
        diff.close();

        act(history, 1, "btnok");
        assertEquals("confirm: 确认将仓库和当前数据中心的“f_same”都回滚到此版本？ [Yes, No]", last(history));
        // Answering Yes to the confirmation runs the revert.
        runner.answer(MessageBoxResult.Yes);

        assertEquals("success: 回滚元数据成功。", last(view));
        long version = BusinessDataServiceHelper.loadSingle("f_same", "bos_formmeta").getLong("version");
        // After the revert, the repository file holds the same version the data center's
        // bos_formmeta row now has.
        assertTrue(MetaPushGitOperationUtil.getcontentByCommitId(bare().getPath(), APP + "metadata/f_same.dym", "main").contains("<version>" + version + "</version>"));
        // The version here is a millisecond time, so the grid's git modify date column shows it
        // formatted as a date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(version)), view.getModel().getValue("gitmodifydateuser", 6));
        // The revert also asks for the runtime metadata to be rebuilt, and writes exactly one log
        // entry, revertMetaFromGit.
        assertEquals("rebuild", BusinessDataServiceHelper.rows("bos_runtimemeta").get(0).getString("action"));
        assertEquals(List.of("revertMetaFromGit"), logs());

        // After switching to dev and reloading the list, row 2's history comes from the dev branch
        // only.
        view.getModel().setValue("gitlabbranch", "dev");
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=meta");
        assertEquals(List.of("dev form"), column(history(2), "committext"));
    }

    @Test
    void conflictsDeletedVersionsAndBusyRepositoriesAreNotReverted() throws Exception {
        view.<EntryGrid>getControl("entryentity").selectRows(4);
        view.doOperation("revert");
        // Row 4's form may not be reverted, and the refusal comes before any history view opens.
        assertEquals("error: 该元数据禁止回滚。", last(view));

        FormView history = history(3);
        assertEquals(List.of("old back", "old dropped", "init"), column(history, "committext"));
        act(history, 1, "compare");
        assertEquals("tip: 本条历史中当前元数据被删除，无法比较元数据差异。", last(history));
        // An empty selection with focus row -1, after which compare adds no message at all.
        history.<EntryGrid>getControl("entryentity").selectRows(new int[0], -1);
        int seen = history.getRecord().size();
        history.doOperation("compare");
        assertEquals(seen, history.getRecord().size());
        history.getControl("btnok").click();
        assertEquals("tip: 请选择需要回滚的记录。", last(history));
        act(history, 1, "btnok");
        runner.answer(MessageBoxResult.Yes);
        // The confirmation is accepted, yet the page refuses the revert because f_old is deleted
        // in the chosen version.
        assertEquals("tip: 本条历史中当前元数据被删除，禁止回滚到本条历史。", last(view));

        // While the lock is held, the history view still opens with its two rows but shows a tip
        // that another user is working on GitLab.
        whileLocked(() -> history(6));
        assertTrue(runner.current().getRecord().contains("tip: 其他用户正在操作GitLab，请稍后再试。"));
        assertEquals(2, runner.current().getModel().getEntryEntity("entryentity").size());
        act(runner.current(), 1, "btnok");
        // Answering the confirmation while locked is refused too, so f_same keeps version 100.
        whileLocked(() -> runner.answer(MessageBoxResult.Yes));
        assertEquals("tip: 其他用户正在操作GitLab，请稍后再试。", last(view));
        assertEquals(100L, BusinessDataServiceHelper.loadSingle("f_same", "bos_formmeta").getLong("version"));
    }
}
