/*
 * Builds the metadata push tree of a TreeView from rows that are already loaded. Clouds are placed
 * first and keep their order, and each app hangs on the cloud its bizcloud names. Each item hangs
 * on the app its app id names, and anything whose parent was not loaded is dropped. Every leaf
 * carries a text map of its row plus its app's and cloud's identity, which fillTree passes on
 * through the cloudData and appData maps it builds as it goes.
 */
package kd.dcs.dcsplat.common.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.dcs.dcsplat.common.model.CrDataInfo;
import kd.dcs.dcsplat.common.model.MetaType;

/**
 * 元数据推送树：云 → 应用 → 云信息、应用信息、表单、脚本、余额更新规则及转换规则
 */
public final class MetaPushTreeHelper {

    private MetaPushTreeHelper() {
    }

    /**
     * Fills the tree under the root: a node per cloud (its id) with a "CLOUDINFO-{id}" leaf when
     * the cloud is the developer's own, under it a node per app (its id) with an "APPINFO-{id}"
     * leaf, and under the app its forms ({id}), scripts ("KSINFO-{id}"), balance update rules
     * ("BURINFO-{id}") and conversion rules ("CRINFO-{id}"). Each leaf carries its item's data as
     * texts, with its app and cloud. The app or cloud whose number is the page's code is opened.
     */
    public static void fillTree(TreeNode root, TreeView treeView, String isv, List<MetaType> metaList, DynamicObject[] ksList, DynamicObject[] burList,
            CrDataInfo[] crList, DynamicObject[] appList, DynamicObject[] cloudList, String viewCode) {
        // Linked so that clouds reach the root in cloudList order; keyed by cloud id, which is
        // what an app's bizcloud holds.
        Map<String, TreeNode> cloudNodes = new LinkedHashMap<>();
        // Each cloud's full data, from which every app copies the cloudId, cloudNumber, cloudName
        // and cloudKd keys.
        Map<String, Map<String, Object>> cloudData = new HashMap<>();
        for (DynamicObject cloud : cloudList) {
            String cloudId = cloud.getString("id");
            TreeNode cloudNode = new TreeNode(root.getId(), cloudId, cloud.getString("name"));
            cloudNode.setIsOpened(cloud.getString("number").equals(viewCode));
            Map<String, Object> data = rowData(cloud);
            data.put("cloudId", cloudId);
            data.put("cloudNumber", cloud.getString("number"));
            data.put("cloudName", cloud.getString("name"));
            // "0" marks a cloud of the current developer and "1" any other, and a null isv makes
            // every cloud "1"; e.g. with isv "i1", a cloud of isv "i1" gets "0" and so a CLOUDINFO
            // leaf, while a cloud of isv "i2" gets "1" and none.
            data.put("cloudKd", isv != null && isv.equals(cloud.getString("isv")) ? "0" : "1");
            if ("0".equals(data.get("cloudKd"))) {
                leaf(cloudNode, "CLOUDINFO-" + cloudId, ResManager.loadKDString("云信息", "MetaPushTreeHelper_0", "dcs-dcsplat-common"), data);
            }
            cloudNodes.put(cloudId, cloudNode);
            cloudData.put(cloudId, data);
        }
        // Only apps whose cloud was loaded get an entry here, so item drops every form, script and
        // rule of an app skipped below.
        Map<String, TreeNode> appNodes = new HashMap<>();
        Map<String, Map<String, Object>> appData = new HashMap<>();
        for (DynamicObject app : appList) {
            String appId = app.getString("id");
            TreeNode cloudNode = cloudNodes.get(app.getString("bizcloud"));
            if (cloudNode == null) {
                continue;
            }
            // owner is the identity an item inherits: the app's id and number, the app's developer
            // flag by the same "0"/"1" rule as clouds, and the cloud's four keys, without the
            // app's other fields.
            Map<String, Object> owner = new HashMap<>();
            owner.put("appId", appId);
            owner.put("appNumber", app.getString("number"));
            owner.put("appKingdee", isv != null && isv.equals(app.getString("isv")) ? "0" : "1");
            for (String key : new String[]{"cloudId", "cloudNumber", "cloudName", "cloudKd"}) {
                owner.put(key, cloudData.get(cloudNode.getId()).get(key));
            }
            TreeNode appNode = new TreeNode(cloudNode.getId(), appId, app.getString("name"));
            // An app matching viewCode opens its cloud as well, so the page's app shows without
            // expanding; a cloud matching viewCode was already opened above.
            if (app.getString("number").equals(viewCode)) {
                appNode.setIsOpened(true);
                cloudNode.setIsOpened(true);
            }
            Map<String, Object> data = rowData(app);
            // Owner keys go in last, so they replace any field of the app row with the same name.
            data.putAll(owner);
            // Unlike the cloud's info leaf, an info leaf is added for every app, whichever
            // developer owns it.
            leaf(appNode, "APPINFO-" + appId, ResManager.loadKDString("应用信息", "MetaPushTreeHelper_1", "dcs-dcsplat-common"), data);
            cloudNode.addChild(appNode);
            appNodes.put(appId, appNode);
            appData.put(appId, owner);
        }
        // A null metaList counts as no forms; the other arrays are iterated directly and must not
        // be null.
        for (MetaType meta : metaList == null ? List.<MetaType>of() : metaList) {
            // The fastjson round trip turns the MetaType's properties into map entries; a form's
            // node id is its plain id, with no prefix.
            Map<String, Object> data = JSON.parseObject(JSON.toJSONString(meta));
            item(appNodes, appData, meta.getAppId(), meta.getId(), meta.getName(), data);
        }
        for (DynamicObject ks : ksList) {
            Map<String, Object> data = rowData(ks);
            // The script's context field is kept out of the leaf's data.
            data.remove("context");
            data.put("txt_scriptnumber", ks.getString("number"));
            item(appNodes, appData, ks.getString("bizappid"), "KSINFO-" + ks.getString("id"), ks.getString("name"), data);
        }
        for (DynamicObject bur : burList) {
            Map<String, Object> data = rowData(bur);
            // A balance update rule's modifytime is shown as its version; its app id is read
            // through bizappid.id, whereas scripts read bizappid directly.
            data.put("version", bur.getString("modifytime"));
            item(appNodes, appData, bur.getString("bizappid.id"), "BURINFO-" + bur.getString("id"), bur.getString("name"), data);
        }
        for (CrDataInfo cr : crList) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", cr.getId());
            data.put("number", cr.getNumber());
            // A conversion rule is named by its number, both in its data and as the node text.
            data.put("name", cr.getNumber());
            data.put("fversion", cr.getVersion());
            data.put("fmodifierid", cr.getModifierId());
            item(appNodes, appData, cr.getBizAppId(), "CRINFO-" + cr.getId(), cr.getNumber(), data);
        }
        // Cloud nodes go to the root and the view only after all apps and items hang under them,
        // each with its whole subtree.
        cloudNodes.values().forEach(cloudNode -> {
            root.addChild(cloudNode);
            treeView.addNode(cloudNode);
        });
    }

    /** The row's fields, the modifier by name. */
    private static Map<String, Object> rowData(DynamicObject row) {
        Map<String, Object> data = DynamicObjectUtil.serializeToMap(row);
        // modifier is replaced by modifier.name only when it was loaded as a reference object; any
        // other value stays as serialized.
        if (row.get("modifier") instanceof DynamicObject) {
            data.put("modifier", row.getString("modifier.name"));
        }
        return data;
    }

    /** Adds the item's leaf under its app, with the app's and cloud's data; an item of an app not shown is left out. */
    private static void item(Map<String, TreeNode> appNodes, Map<String, Map<String, Object>> appData, String appId, String nodeId, String text,
            Map<String, Object> data) {
        // An item whose app has no node is discarded; otherwise the owner keys overwrite the
        // item's keys with the same name, such as a MetaType's appId or cloudNumber.
        TreeNode appNode = appNodes.get(appId);
        if (appNode != null) {
            data.putAll(appData.get(appId));
            leaf(appNode, nodeId, text, data);
        }
    }

    /** Adds a leaf whose data holds each value as text; the data's "id" is the item's. */
    private static void leaf(TreeNode parent, String nodeId, String text, Map<String, Object> data) {
        Map<String, String> texts = new LinkedHashMap<>();
        // Null values are left out, every other value is stored as its toString(), and the linked
        // map keeps the data's iteration order.
        data.forEach((key, value) -> {
            if (value != null) {
                texts.put(key, value.toString());
            }
        });
        TreeNode node = new TreeNode(parent.getId(), nodeId, text);
        node.setData(texts);
        parent.addChild(node);
    }
}
