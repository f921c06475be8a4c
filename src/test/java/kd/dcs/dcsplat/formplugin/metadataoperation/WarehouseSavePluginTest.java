/*
 * Drives the save-to-data-center button of the warehouse page for app bd of the seed. Each test
 * ticks grid rows by index, clicks savetodb and answers any confirmation through the runner. It
 * then checks the message, the rows' check results, the stored rows and the server's operation
 * log. After the tree click in start the rows are, by index, bd, dc, f_new, f_old, f_other, f_out,
 * f_same and ks1.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class WarehouseSavePluginTest extends WareTest {

    @BeforeEach
    void start() throws Exception {
        open(seed(0), "dcsplat_warehousemanage", Map.of("projectNumber", "P1"));
        view.<TreeView>getControl("metatreeview").treeNodeClick(null, "dc=bd");
    }

    private void save(int... rows) {
        // The first picked row becomes the focused one; with no rows picked the focus is -1.
        view.<EntryGrid>getControl("entryentity").selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        view.getControl("savetodb").click();
    }

    private static String stored(String entity, String id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString(field);
    }

    @Test
    void savesTheChosenRowsIntoTheDataCenter() {
        // Picks dc, f_new, f_old and ks1. dc and f_old are older than the data center, which gives
        // the count of 2 in the confirmation.
        save(1, 2, 3, 7);
        assertEquals("confirm: 2条仓库元数据的版本低于数据中心，是否继续保存？ [Yes, No]", last(view));
        runner.answer(MessageBoxResult.Yes);

        assertEquals("success: 保存成功。", last(view));
        assertEquals(List.of("bd:0", "dc:0", "f_new:0", "f_old:0", "f_other:1", "f_out:3", "f_same:0", "ks1:0"), rows(view));
        assertEquals(List.of("350", "150", "new", "2024-06-01 09:00:00"), List.of(stored("bos_formmeta", "f_new", "version"),
            stored("bos_formmeta", "f_old", "version"), stored("bos_devportal_script", "ks1", "context"), stored("bos_devportal_bizcloud", "c1", "modifydate")));
        assertEquals(view.getModel().getValue("gitmodifydateuser", 2), view.getModel().getValue("dbmodifydatauser", 2));
        assertEquals(List.of("saveMetaToDb"), logs());
        // The saveMetaToDb request maps each saved number to true.
        assertEquals(JSON.parseObject("{f_new:true,dc:true,f_old:true,ks1:true}"),
            JSON.parseObject(seed.getJSONObject("dcs").getJSONArray("operationLogs").getJSONObject(0).getString("requestParam")));
    }

    @Test
    void onlyUnchangedOlderOrNewerRowsMaySave() {
        save();
        assertEquals("tip: 请先选择需要保存到数据中心的元数据与脚本。", last(view));
        // f_other (id conflict, 1) and f_out (checked out, 3) may not be saved, whether picked
        // alone or with an allowed row.
        save(4, 6);
        assertEquals("tip: 勾选的元数据与脚本中存在禁止保存的元数据与脚本，请查看检查结果。", last(view));
        save(5);
        assertEquals("tip: 勾选的元数据与脚本中存在禁止保存的元数据与脚本，请查看检查结果。", last(view));
        save(6);
        assertEquals("confirm: 是否将已勾选的元数据与脚本保存到当前数据中心？ [Yes, No]", last(view));
        runner.answer(MessageBoxResult.No);
        assertEquals(0, BusinessDataServiceHelper.rows("bos_runtimemeta").size());
    }

    @Test
    void rowsCheckedOutSinceTheLoadFail() {
        // The check-out is added to the live seed after the page loaded. The row still shows 4,
        // and only the save finds it checked out.
        project(seed).getJSONArray("checkOuts").add(JSON.parseObject("{number:'f_new',checkStatus:'1',cloudNumber:'dc',appNumber:'bd',metaType:'meta'}"));
        save(2, 6);
        runner.answer(MessageBoxResult.Yes);

        assertEquals("tip: 保存完成，其中“f_new”保存失败", last(view));
        assertEquals(List.of("300", "f_same"), List.of(stored("bos_formmeta", "f_new", "version"),
            BusinessDataServiceHelper.rows("bos_runtimemeta").get(0).getString("id")));
        assertEquals("4", view.getModel().getValue("checkresult", 2));
    }

    @Test
    void aPageOpenedFromAFilterVersionSavesItsProjectsFiles() {
        view.close();
        // Opened by filterVersion instead of projectNumber, with no tree click; index 2 is still
        // f_new.
        view = runner.open("dcsplat_warehousemanage", Map.of("filterVersion", "{\"cloudNumber\":\"dc\",\"appNumber\":[\"bd\"]}"));
        save(2);
        runner.answer(MessageBoxResult.Yes);

        assertEquals("success: 保存成功。", last(view));
        assertEquals("350", stored("bos_formmeta", "f_new", "version"));
    }
}
