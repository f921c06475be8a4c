/*
 * Checks the delete action on the repository management page for project P1, which confirms
 * through a tip form and then removes files from the bare repository's main branch. A row is
 * selected in the entry grid, and the tip form is either confirmed or closed. Results are read
 * from the page's last record, the grid rows, the file contents on main and the operation log.
 * Refusals for a checked-out row, a held lock and a branch already locked on the server leave both
 * the row and the file in place.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;

class DeleteGitlabTipPluginTest extends WareTest {

    @BeforeEach
    void start() throws Exception {
        // Each test starts on the same page, opened with projectNumber P1 and the seed at index 0.
        open(seed(0), "dcsplat_warehousemanage", Map.of("projectNumber", "P1"));
    }

    /** Runs the delete of the row; the tip form is answered with OK (or closed). */
    private FormView delete(int row, boolean ok) {
        // The delete operation opens the tip form, which becomes runner.current() and is returned
        // so its own record can be checked.
        view.<EntryGrid>getControl("entryentity").selectRows(row);
        view.doOperation("delete");
        FormView tip = runner.current();
        if (ok) {
            tip.getControl("btnok").click();
        } else {
            tip.close();
        }
        return tip;
    }

    /** The file on the repository's main branch, or null. */
    private String remote(String path) {
        // Reads path from the bare repository at "main". The assertions rely on null coming back
        // for a deleted file.
        return MetaPushGitOperationUtil.getcontentByCommitId(bare().getPath(), path, "main");
    }

    @Test
    void deletesARowsFilesFromTheRepository() {
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=meta");
        // Closing the tip without OK cancels: the tip records its warning text and "closed", and
        // row f_old:2 stays.
        FormView tip = delete(3, false);
        assertEquals(List.of("labelap: text 删除仓库中的元数据后将无法回滚，容易造成开发成果丢失，请谨慎操作。确定删除吗？", "closed"), tip.getRecord());
        assertTrue(rows(view).contains("f_old:2"));

        delete(3, true);
        assertEquals("success: 删除成功。", last(view));
        assertFalse(rows(view).contains("f_old:2"));
        // After OK, the metadata file is gone from main.
        assertNull(remote(APP + "metadata/f_old.dym"));

        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=sql");
        delete(0, true);
        assertTrue(rows(view).isEmpty());
        assertNull(remote(APP + "dbschema/s1.sql"));
        // Deleting the SQL row also removes its entry from the app's bd.xml on main.
        assertFalse(remote(APP + "bd.xml").contains("s1.sql"));
        // Only the two confirmed deletes are logged. The cancelled one adds nothing.
        assertEquals(List.of("deleteMetaFromGit", "deleteMetaFromGit"), logs());
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=sql");
        // With its only script deleted, reopening the SQL node gives the empty tip.
        assertEquals("tip: 当前应用下没有SQL脚本。", last(view));
    }

    @Test
    void checkedOutOrBusyRepositoriesKeepTheirFiles() throws Exception {
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd=meta");
        // Row 5 is checked out, so delete is refused at once and no tip form opens.
        view.<EntryGrid>getControl("entryentity").selectRows(5);
        view.doOperation("delete");
        assertEquals("tip: 元数据已被签出，禁止操作。", last(view));

        // While the lock is held, the confirmed delete is refused with a busy tip and the file
        // stays on main.
        whileLocked(() -> delete(3, true));
        assertEquals("tip: 其他用户正在操作GitLab，请稍后再试。", last(view));
        assertTrue(remote(APP + "metadata/f_old.dym").contains("f_old"));

        // Another push holds the branch on the server, so this one is refused.
        assertTrue(new File(bare(), "refs/heads/main.lock").createNewFile());
        // Git treats main.lock as the branch being held, so the push is refused: the error text is
        // recorded, and the row and remote file both remain.
        delete(3, true);
        assertTrue(last(view).startsWith("error: 删除文件失败："), last(view));
        assertTrue(rows(view).contains("f_old:2"));
        assertTrue(remote(APP + "metadata/f_old.dym").contains("f_old"));
    }
}
