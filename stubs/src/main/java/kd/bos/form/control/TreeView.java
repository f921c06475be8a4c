package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Stand-in for the host platform's tree: the nodes added (with their children), the checked nodes
 * and the focused one, and the check, click and expand events of the user. A tree without check
 * boxes ("checkable": false in the form registry) selects one node: checkNode selects it, a click
 * selects the clicked one instead.
 */
public class TreeView extends Control {

    private final List<TreeNode> added = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private boolean checkable = true;

    /** The checked nodes, and the node the user clicked last. */
    public class TreeState {

        private final Set<String> checked = new LinkedHashSet<>();
        private String focus;

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        /** The checked nodes, or else the focused one: id, text, parentid and isParent of each. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = new ArrayList<>();
            for (String id : checked.isEmpty() && focus != null ? List.of(focus) : checked) {
                TreeNode node = getNodes().get(id);
                if (node != null) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", node.getId());
                    map.put("text", node.getText());
                    map.put("parentid", node.getParentid());
                    map.put("isParent", isParent(node));
                    selected.add(map);
                }
            }
            return selected;
        }

        /** Checks the nodes given as maps with their "id". */
        public void check(List<Map<String, Object>> checkNodes) {
            checkNodes.forEach(node -> checked.add(String.valueOf(node.get("id"))));
        }
    }

    private boolean isParent(TreeNode node) {
        return node.getChildren() != null && !node.getChildren().isEmpty()
            || getNodes().values().stream().anyMatch(n -> node.getId().equals(n.getParentid()));
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Adds the node; the tree shows it with the children it holds when the page is shown, added later too. */
    public void addNode(TreeNode node) {
        added.add(node);
    }

    public void addNodes(List<TreeNode> added) {
        added.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        added.clear();
        treeState.checked.clear();
        treeState.focus = null;
    }

    public void checkNode(TreeNode node) {
        treeState.checked.add(node.getId());
    }

    /** Unchecks the node and every node under it. */
    public void uncheckNode(String nodeId) {
        treeState.checked.remove(nodeId);
        getNodes().values().stream().filter(node -> nodeId.equals(node.getParentid())).map(TreeNode::getId).toList().forEach(this::uncheckNode);
    }

    public void focusNode(TreeNode node) {
        treeState.focus = node.getId();
    }

    /**
     * The body is empty in this stub, so no node opens, unlike the platform's tree, which expands
     * the node.
     */
    public void expand(String nodeId) {
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /**
     * The platform registers a page's listeners anew on each request; here, where the controls live
     * as long as the page, a listener added again is kept once.
     */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Clicks the node: it gets the focus, and the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (!checkable) {
            treeState.checked.clear();
        }
        treeState.focus = nodeId;
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    /** Stand-in only: the user checks or unchecks a node. */
    public void userCheck(String nodeId, boolean check) {
        if (check) {
            treeState.checked.add(nodeId);
        } else {
            treeState.checked.remove(nodeId);
        }
        for (TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, check));
        }
    }

    /** Stand-in only: the user expands a node, and the listeners may add its children. */
    public void userExpand(String nodeId) {
        for (TreeNodeQueryListener listener : queryListeners) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, nodeId));
        }
    }

    /** Stand-in only: whether the tree shows check boxes, from the form registry. */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** Stand-in only: the nodes the tree shows, each added node followed by its children. */
    public Map<String, TreeNode> getNodes() {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        added.forEach(node -> collect(node, nodes));
        return nodes;
    }

    private static void collect(TreeNode node, Map<String, TreeNode> nodes) {
        nodes.put(node.getId(), node);
        for (TreeNode child : node.getChildren() == null ? List.<TreeNode>of() : node.getChildren()) {
            collect(child, nodes);
        }
    }
}
