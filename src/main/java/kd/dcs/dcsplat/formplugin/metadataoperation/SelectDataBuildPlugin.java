/*
 * Lets a user pick metadata, SQL, KSC, balance-update-rule and conversion-rule files from a
 * project's Git branch in a lazily loaded tree, and send them to a partial package build. On bind,
 * initData fills the branch combo, checks that the project is still related, pulls the branch, and
 * caches the cloud/app file list under "cloudlist" in the page cache. loadTreeInfo builds cloud,
 * app and category nodes, and records each category in a page-cached loaded-flag map.
 * queryTreeNodeChildren and treeNodeCheck read that map and call loadChildNode to fill a category
 * the first time. Leaves go either straight to a build through btnok, or into the entry grid
 * through add, then partbuild and closedCallBack.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.MetaDataFileInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.model.gitfile.AppGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.BurGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.CloudGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.CrGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.GitlabFile;
import kd.dcs.dcsplat.common.model.gitfile.KscGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.MetaDataGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.SqlGitInfo;
import kd.dcs.dcsplat.common.request.PartBuildParam;
import kd.dcs.dcsplat.common.request.PartBuildVersionParam;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;
import kd.dcs.dcsplat.common.utils.WarehouseUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as both tree query and tree check listener, so expanding or checking a category node
 * can trigger the same lazy child load; all state between requests lives in the page cache and the
 * model, not in fields.
 */
public class SelectDataBuildPlugin  extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeCheckListener {

    /**
     * Besides the logger, every field is a string key for a control, operation, page-cache entry
     * or close-callback action.
     */
    private static final Log logger = LogFactory.getLog(SelectDataBuildPlugin.class);
    /**
     * Branch combo field; propertyChanged reloads the whole view when its value changes.
     */
    static final String KEY_BRANCH = "gitlabbranch";
    final static String KEY_TREEVIEW1 = "treeviewap";
    /**
     * Page-cache key of a JSON map from category node id to a flag telling whether its children
     * are already in the tree.
     */
    final static String KEY_LOADEDTREEVIEWLIST = "loadedtreeviewlist";
    final static String KEY_ENTRYENTITY = "entryentity";
    final static String KEY_GITLABUSER = "gitlabuser";
    final static String KEY_REFRESH = "refresh";
    final static String KEY_PARTBUILD = "partbuild";
    final static String KEY_ADD = "add";
    final static String KEY_REMOVE = "remove";
    final static String KEY_CLEAR = "clear";
    final static String KEY_ID = "id";
    /**
     * Action id passed to the build-options dialog's CloseCallBack and checked again in
     * closedCallBack before acting on returned data.
     */
    final static String KEY_PARTBUILD_RESULT = "partbuild_result";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getView().getControl(KEY_TREEVIEW1);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeCheckListener(this);
        // btnok is handled in beforeClick rather than as a form operation, so it needs an explicit
        // click listener.
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // firstInit is true only here, so the branch list is fetched from Git only when the form
        // first binds; refresh and branch switches reuse the existing combo items.
        initData(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String fieldKey = e.getProperty().getName();
            switch (fieldKey) {
                case KEY_BRANCH:
                    // Runs after the new value is already in the model, so reading it back gives
                    // the branch just chosen.
                    String branchName = (String) getModel().getValue(KEY_BRANCH);
                    // A blank branch is replaced with "main" instead of reloading, so no tree is
                    // ever built for an empty branch name.
                    if (branchName == null || StringUtils.isBlank(branchName)) {
                        getModel().setValue(KEY_BRANCH, "main");
                    } else {
                        // Rows chosen on the old branch are dropped before reloading; initData
                        // clears the grid again, so the grid is empty whether or not the reload
                        // succeeds.
                        getModel().deleteEntryData(KEY_ENTRYENTITY);

                        // The success toast appears only when initData returns true; on failure
                        // initData has already shown its own error.
                        if (initData(false)) {
                            getView().showSuccessNotification(ResManager.loadKDString("分支已切换。", "SelectDataBuildPlugin_14", "dcs-dcsplat-formplugin"));
                        }
                    }

                    break;

            }
        } catch (Exception ex) {
            logger.error("propertyChanged fail", ex);
            getView().showErrorNotification(ResManager.loadKDString("数据异常：%s。", "SelectDataBuildPlugin_15", "dcs-dcsplat-formplugin", ex.getMessage()));
        }
        finally {
            // Closes the loading mask that initData opens, even when an exception skipped
            // initData's own finally.
            getView().hideLoading();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Build-now path: the checked leaves are sent directly, without going through the entry
        // grid or the version dialog.
        if (source.getKey().equals("btnok")) {
            TreeView treeView = getView().getControl(KEY_TREEVIEW1);
            List<Map<String, Object>> selectNodeMapList = treeView.getTreeState().getSelectedNodes();
            // With nothing selected the click does nothing and shows no message.
            if (selectNodeMapList.size() > 0) {
                // The count includes parent nodes, because it is taken before the isParent filter
                // below; for example 100 leaves plus 11 category nodes gives 111 and is refused.
                if (selectNodeMapList.size() > 110) {
                    getView().showTipNotification(ResManager.loadKDString("选择的元数据数量超过上限。", "SelectDataBuildPlugin_0", "dcs-dcsplat-formplugin"));
                    return;
                }

                // "cloudlist" is written by initData and refreshed by loadChildNode; without it
                // the ids cannot be resolved to files.
                String strCloudList = getView().getPageCache().get("cloudlist");
                if (StringUtils.isBlank(strCloudList)) {
                    getView().showErrorNotification(ResManager.loadKDString("获取数据异常。", "SelectDataBuildPlugin_1", "dcs-dcsplat-formplugin"));
                    return;
                }
                List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(strCloudList, CloudGitInfo.class);
                List<MetaDataFileInfo> metadataFileList = new ArrayList<>(1);
                for (Map<String, Object> selectNodeMap : selectNodeMapList) {
                    // Parent nodes are skipped; only leaves carry the four-part id that identifies
                    // one file.
                    if (selectNodeMap.get("isParent") == Boolean.TRUE) {
                        continue;
                    }
                    // Leaf ids have the form cloudNumber=appNumber=metaType=number, for example
                    // "c1=a1=sql=S001" splits into four parts; category ids such as "c1=a1=sql"
                    // have three parts and are ignored here.
                    String[] info = selectNodeMap.get(KEY_ID).toString().split("=");
                    if (info.length == 4) {
                        String cloudNumber = info[0];
                        String appNumber = info[1];
                        String metaType = info[2];
                        String number = info[3];
                        GitlabFile gitlabFile = WarehouseUtil.getGitFileInfoByCloudList(cloudGitList, cloudNumber, appNumber
                                , metaType, number);
                        // One tree leaf can expand into several MetaDataFileInfo entries, so
                        // addAll is used.
                        metadataFileList.addAll(WarehouseUtil.getMetaDataByGitFile(gitlabFile, cloudNumber, appNumber));

                    }
                }
                PartBuildParam partBuildParam = new PartBuildParam();
                // The codebuild checkbox decides whether code is built alongside the metadata; it
                // is cast to Boolean, so a null value stays null.
                partBuildParam.setBuildCode((Boolean) getModel().getValue("codebuild"));
                // The project id arrives as the custom parameter "id" from the opener and is cast
                // to Long.
                partBuildParam.setProjectId((Long) getView().getFormShowParameter().getCustomParam("id"));
                partBuildParam.setBranch((String) getModel().getValue(KEY_BRANCH));
                partBuildParam.setMetadataFileInfoList(metadataFileList);
                // The parameter object is passed here before the request is sent; the call's
                // return value is not used.
                MetaDataOperationUtil.getRequestBody(partBuildParam);
                try {
                    CustomApiResult<String> result = DcsApiRequestUtil.partBuild(partBuildParam);
                    if (result.isStatus()) {
                        // On success the parent receives true and this form closes; on failure it
                        // stays open so the user can change the selection and retry.
                        this.getView().returnDataToParent(true);
                        this.getView().close();
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("发起部分包构建异常：%s。", "SelectDataBuildPlugin_2", "dcs-dcsplat-formplugin", result.getMessage()));
                    }


                } catch (Exception ex) {
                    logger.error("PostPartBuild fail", ex);
                    getView().showErrorNotification(ResManager.loadKDString("发起部分包构建异常：%s。", "SelectDataBuildPlugin_2", "dcs-dcsplat-formplugin", ex.getMessage()));
                }
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operate = "";
        // Only Donothing operations supply a key; any other source leaves operate empty, which
        // matches no case.
        if (source instanceof Donothing) {
            operate = ((Donothing) source).getOperateKey();
        }
        switch (operate) {
            case KEY_REFRESH:
                initData(false);
                break;
            case KEY_PARTBUILD:
                partBuild();
                break;
            case KEY_ADD:
                addEntity();
                break;
            case KEY_REMOVE:
                EntryGrid grid = getView().getControl(KEY_ENTRYENTITY);
                // Removing requires at least one selected grid row; otherwise a tip is shown and
                // nothing is deleted.
                if (grid.getSelectRows().length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行移除的数据。", "SelectDataBuildPlugin_3", "dcs-dcsplat-formplugin"));
                    return;
                }
                getModel().deleteEntryRows(KEY_ENTRYENTITY, grid.getSelectRows());
                break;
            case KEY_CLEAR:
                getModel().deleteEntryData(KEY_ENTRYENTITY);
                break;
        }
    }

    /**
     * Returns true only when the project check, the Git pull, the login check and the tree load
     * all succeed. Every failure shows its own message and returns false, including exceptions,
     * which are logged and reported with their message.
     */
    private boolean initData(boolean firstInit) {
        try {
            // The mask is closed in the finally block on every exit path, including the early
            // returns.
            getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍等。", "SelectDataBuildPlugin_4", "dcs-dcsplat-formplugin")));
            getModel().deleteEntryData(KEY_ENTRYENTITY);
            if (firstInit) {
                initGitCombo();
            }
            // Read after initGitCombo, so on first bind this is the branch initGitCombo just set.
            String gitBranchName = (String) getModel().getValue(KEY_BRANCH);
            String projectNumber = (String) getView().getFormShowParameter().getCustomParam("projectNumber");

            //先校验一下 项目是否被修改
            List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
            // A null or empty list means this user has no related projects left, so the view is
            // told to re-enter.
            if (projectInfoList == null || projectInfoList.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "SelectDataBuildPlugin_20", "dcs-dcsplat-formplugin"));
                return false;
            }
            // The project passed in by the opener must still be among the related projects; the
            // same message covers the case where only this one was unlinked.
            RelatedProjectInfo projectInfo = projectInfoList.stream().filter(
                    c -> c.getProjectNumber().equals(projectNumber)
            ).findFirst().orElse(null);

            if (projectInfo == null) {
                getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "SelectDataBuildPlugin_20", "dcs-dcsplat-formplugin"));
                return false;
            }

            // A failed pull already shows its message inside gitOperation, so the tree load is
            // skipped and no success follows.
            if (!gitOperation(gitBranchName)) {
                return false;
            }
            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            // A Git login is needed later to read the repository, so a missing user stops the load
            // before any tree is built.
            if (gitLabLoginInfo == null || StringUtils.isBlank(gitLabLoginInfo.getUser())) {
                getView().showErrorNotification(ResManager.loadKDString("登录已过期，请回到项目管理界面重新登录。", "SelectDataBuildPlugin_21", "dcs-dcsplat-formplugin"));
                return false;
            }
            // Shows the logged-in GitLab user on the form.
            getModel().setValue(KEY_GITLABUSER, gitLabLoginInfo.getUser());
            List<CloudGitInfo> cloudList = WarehouseUtil.getGitFile(projectNumber, gitBranchName);
            // Caches the whole structure as JSON; loadChildNode, beforeClick and addEntity all
            // read it back from here.
            getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudList));
            loadTreeInfo(cloudList);
            return true;
        } catch (Exception ex) {
            logger.error("initData", ex);
            getView().showErrorNotification(String.format(ResManager.loadKDString("初始化失败：%s。", "SelectDataBuildPlugin_5", "dcs-dcsplat-formplugin"), ex.getMessage()));
            return false;
        }
        finally {
            getView().hideLoading();
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Node ids here are strings, such as the three-part category ids or the random-suffixed
        // cloud and app ids.
        String nodeId = (String) treeNodeEvent.getNodeId();

        String loadedTreeViewListStr = getView().getPageCache().get(KEY_LOADEDTREEVIEWLIST);
        Map<String, Boolean> loadedTreeViewList = new HashMap<>(1);
        // With no cached map, an empty map is used, so no node loads children.
        if (!StringUtils.isBlank(loadedTreeViewListStr)) {
            loadedTreeViewList = SerializationUtils.fromJsonString(loadedTreeViewListStr, Map.class);
        }

        // Only category nodes recorded with false are loaded; cloud and app nodes are absent from
        // the map and are skipped, and loaded categories are not loaded twice.
        if (loadedTreeViewList.get(nodeId) != null && !loadedTreeViewList.get(nodeId)) {
            List<TreeNode> childNodes = this.loadChildNode(nodeId);
            // A null result (pull failure, missing cache or read error) leaves the flag false, so
            // the next expand retries; an empty list still marks the node as loaded.
            if (childNodes != null) {
                TreeView treeView = getView().getControl("treeviewap");
                treeView.addNodes(childNodes);
                loadedTreeViewList.put(nodeId, true);
                getView().getPageCache().put(KEY_LOADEDTREEVIEWLIST, SerializationUtils.toJsonString(loadedTreeViewList));
            }
        }
    }


    /**
     * Builds the leaf nodes for one category id of the form cloudNumber=appNumber=metaType. It
     * returns null on failure and an empty list when nothing matches, and the callers rely on that
     * difference.
     */
    private List<TreeNode> loadChildNode(String parentId) {
        String gitBranchName = (String) getModel().getValue(KEY_BRANCH);
        // Pulls the branch before every lazy load; if the pull fails, its message is already shown
        // and null is returned.
        if (!gitOperation(gitBranchName)) {
            return null;
        }
        List<TreeNode> childrenNode = new ArrayList<>(1);
        String[] info = parentId.split("=");
        // Only three-part category ids are expanded; any other id yields an empty list.
        if (info.length == 3) {
            String cloudNumber = info[0];
            String appNumber = info[1];
            String metaType = info[2];

            String strCloudList = getView().getPageCache().get("cloudlist");
            if (StringUtils.isBlank(strCloudList)) {
                return null;
            }
            List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(strCloudList, CloudGitInfo.class);
            String projectNumber = (String) getView().getFormShowParameter().getCustomParam("projectNumber");
            // The first part of the id is compared with getCloudNumber, the same value
            // loadTreeInfo put into category ids.
            CloudGitInfo cloudinfo = cloudGitList.stream().filter(
                    c -> cloudNumber.equals(c.getCloudNumber())
            ).findFirst().orElse(null);

            if (cloudinfo != null && cloudinfo.getAppInfoList() != null) {
                AppGitInfo appGitInfo = cloudinfo.getAppInfoList().stream().filter(
                        c -> appNumber.equals(c.getAppNumber())
                ).findFirst().orElse(null);
                // An app absent from the cached list gives an empty list, not null, so the
                // category is marked loaded with no children.
                if (appGitInfo == null) {
                    return childrenNode;
                }

                // App content is read from the working copy only once; after loading, the list is
                // serialized back to the page cache so any data filled into cloudinfo or
                // appGitInfo is still there on later requests.
                if (!appGitInfo.isLoad()) {
                    try {
                        // The app XML path and the project's local Git path for this branch locate
                        // the files to read.
                        WarehouseUtil.loadMetaDataAndSql(appGitInfo.getAppXmlPath(), MetaOperationUtil.getProjectGitPath(projectNumber, gitBranchName), cloudinfo, appGitInfo, projectNumber, gitBranchName);
                        getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudGitList));
                    } catch (Exception e) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("读取元数据失败:%s", "SelectDataBuildPlugin_6", "dcs-dcsplat-formplugin"), e.getMessage()));
                        logger.error("loadMetaDataAndSql", e);
                        // Returns null so the caller keeps the category unloaded and can try
                        // again.
                        return null;
                    }
                }
                // The metaType part is matched case-insensitively against the five category
                // suffixes that loadTreeInfo creates; an unknown suffix gives an empty list.
                if ("sql".equalsIgnoreCase(metaType)) {
                    List<SqlGitInfo> sqlList = appGitInfo.getSqlInfoList();
                    if (sqlList != null && sqlList.size() > 0) {
                        for (SqlGitInfo sqlGitInfo : sqlList) {
                            // Leaf ids append the item number to the category id, for example
                            // "c1=a1=sql=S001", which beforeClick and addEntity split back into
                            // four parts.
                            String nodeId = sqlGitInfo.getCloudNumber() + "=" + sqlGitInfo.getAppNumber() + "=" + "sql" + "=" + sqlGitInfo.getNumber();
                            // SQL and metadata leaves show the item name, while KSC,
                            // balance-update-rule and conversion-rule leaves show the item number.
                            TreeNode treeNode = new TreeNode(parentId, nodeId, sqlGitInfo.getName());
                            treeNode.setCheckable(true);
                            treeNode.setExpend(true);
                            childrenNode.add(treeNode);
                        }
                    }

                } else if ("ksc".equalsIgnoreCase(metaType)) {
                    List<KscGitInfo> kscList = appGitInfo.getKscInfoList();
                    if (kscList != null && kscList.size() > 0) {
                        for (KscGitInfo kscGitInfo : kscList) {
                            String nodeId = kscGitInfo.getCloudNumber() + "=" + kscGitInfo.getAppNumber() + "=" + "ksc" + "=" + kscGitInfo.getNumber();
                            TreeNode treeNode = new TreeNode(parentId, nodeId, kscGitInfo.getNumber());
                            treeNode.setCheckable(true);
                            treeNode.setExpend(true);
                            childrenNode.add(treeNode);
                        }
                    }

                } else if ("meta".equalsIgnoreCase(metaType)) {
                    List<MetaDataGitInfo> metaList = appGitInfo.getMetaDataInfoList();
                    if (metaList != null && metaList.size() > 0) {
                        for (MetaDataGitInfo metaGitInfo : metaList) {
                            // Metadata leaves carry each item's own metaType as the third part
                            // rather than the literal "meta", so the resolved file keeps its
                            // specific type.
                            String nodeId = metaGitInfo.getCloudNumber() + "=" + metaGitInfo.getAppNumber() + "=" + metaGitInfo.getMetaType() + "=" + metaGitInfo.getNumber();
                            TreeNode treeNode = new TreeNode(parentId, nodeId, metaGitInfo.getName());
                            treeNode.setCheckable(true);
                            treeNode.setExpend(true);
                            childrenNode.add(treeNode);
                        }
                    }
                }else if ("bur".equalsIgnoreCase(metaType)) {
                    List<BurGitInfo> burList = appGitInfo.getBurInfoList();
                    if (burList != null && burList.size() > 0) {
                        for (BurGitInfo burGitInfo : burList) {
                            String nodeId = burGitInfo.getCloudNumber() + "=" + burGitInfo.getAppNumber() + "=" + "bur" + "=" + burGitInfo.getNumber();
                            TreeNode treeNode = new TreeNode(parentId, nodeId, burGitInfo.getNumber());
                            treeNode.setCheckable(true);
                            treeNode.setExpend(true);
                            childrenNode.add(treeNode);
                        }
                    }
                }
                else if ("cr".equalsIgnoreCase(metaType)) {
                    List<CrGitInfo> crList = appGitInfo.getCrInfoList();
                    if (crList != null && crList.size() > 0) {
                        for (CrGitInfo crGitInfo : crList) {
                            String nodeId = crGitInfo.getCloudNumber() + "=" + crGitInfo.getAppNumber() + "=" + "cr" + "=" + crGitInfo.getNumber();
                            TreeNode treeNode = new TreeNode(parentId, nodeId, crGitInfo.getNumber());
                            treeNode.setCheckable(true);
                            treeNode.setExpend(true);
                            childrenNode.add(treeNode);
                        }
                    }
                }
            }
        }
        return childrenNode;
    }

    /**
     * Checking a category that was never expanded would otherwise check nothing, because its
     * leaves are not in the tree yet.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView treeView = getView().getControl("treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
        String loadedTreeViewListStr = getView().getPageCache().get(KEY_LOADEDTREEVIEWLIST);
        Map<String, Boolean> loadedTreeViewList = new HashMap<>(1);
        if (!StringUtils.isBlank(loadedTreeViewListStr)) {
            loadedTreeViewList = SerializationUtils.fromJsonString(loadedTreeViewListStr, Map.class);
        }

        // All checked ids are scanned, not only the one just clicked, so any checked but unloaded
        // category gets its children now.
        List<String> selectNodeIds = treeState.getCheckedNodeIds();
        for (String nodeId : selectNodeIds) {


            if (loadedTreeViewList.get(nodeId) != null && !loadedTreeViewList.get(nodeId)) {
                List<TreeNode> childNodes = this.loadChildNode(nodeId);
                if (childNodes != null) {
                    treeView.addNodes(childNodes);
                    loadedTreeViewList.put(nodeId, true);
                    // The newly added leaves are checked explicitly so the category's check state
                    // covers its just-loaded children.
                    treeState.check(this.treeNodeConvertToParam(childNodes));
                }
            }
        }
        // The map is written back even when nothing changed.
        getView().getPageCache().put(KEY_LOADEDTREEVIEWLIST, SerializationUtils.toJsonString(loadedTreeViewList));
    }

    /**
     * Converts tree nodes into the map form that TreeState.check accepts; isParent is put as the
     * string "false".
     */
    private List<Map<String, Object>> treeNodeConvertToParam(List<TreeNode> treeNodes) {
        List<Map<String, Object>> paramList = new ArrayList<>(1);
        for (TreeNode treeNode : treeNodes) {
            Map<String, Object> param = new HashMap(1);
            param.put("id", treeNode.getId());
            param.put("text", treeNode.getText());
            param.put("parentId", treeNode.getParentid());
            param.put("isParent", "false");
            paramList.add(param);
        }
        return paramList;
    }

    /**
     * Rebuilds the tree from scratch and starts a new loaded-flag map, so after a refresh or
     * branch switch every category loads its children again.
     */
    private void loadTreeInfo(@NotNull List<CloudGitInfo> cloudList) {
        TreeView treeView = getView().getControl("treeviewap");
        treeView.deleteAllNodes();
        Map<String, Boolean> loadedTreeViewList = new HashMap<>(1);
        SecureRandom sr = new SecureRandom();

        for (CloudGitInfo cloudGitInfo : cloudList) {
            // Entries without a name are skipped, along with all their apps.
            if (cloudGitInfo == null || cloudGitInfo.getName() == null) {
                continue;
            }
            // Cloud and app ids are the number plus a random double, for example "c10.4127...".
            // They contain no "=", so loadChildNode never expands them and the loaded map never
            // tracks them.
            String cloudNodeId = cloudGitInfo.getNumber() + sr.nextDouble();
            TreeNode cloudNode = new TreeNode(null, cloudNodeId, cloudGitInfo.getName());
            treeView.addNode(cloudNode);
            List<AppGitInfo> appGitInfoList = cloudGitInfo.getAppInfoList();

            for (AppGitInfo appGitInfo : appGitInfoList) {
                if (appGitInfo == null || appGitInfo.getName() == null) {
                    continue;
                }
                String appNodeId = appGitInfo.getNumber() + sr.nextDouble();
                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appGitInfo.getName());
                cloudNode.addChild(appNode);
                // 添加子节点
                TreeNode sqlNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" + appGitInfo.getAppNumber() + "=" + "sql", ResManager.loadKDString("SQL脚本", "SelectDataBuildPlugin_7", "dcs-dcsplat-formplugin"));
                TreeNode metaNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" + appGitInfo.getAppNumber() + "=" + "meta", ResManager.loadKDString("元数据信息", "SelectDataBuildPlugin_8", "dcs-dcsplat-formplugin"));
                TreeNode kscNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" + appGitInfo.getAppNumber() + "=" + "ksc", ResManager.loadKDString("KSC脚本", "SelectDataBuildPlugin_16", "dcs-dcsplat-formplugin"));
                // 余额更新规则、单据转换
                TreeNode burNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" + appGitInfo.getAppNumber() + "=" + "bur", ResManager.loadKDString("余额更新规则", "SelectDataBuildPlugin_18", "dcs-dcsplat-formplugin"));
                TreeNode crNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" + appGitInfo.getAppNumber() + "=" + "cr", ResManager.loadKDString("单据转换", "SelectDataBuildPlugin_22", "dcs-dcsplat-formplugin"));
                // Categories start with empty child lists; their leaves are added only through
                // queryTreeNodeChildren or treeNodeCheck.
                kscNode.setChildren(new ArrayList<>());
                metaNode.setChildren(new ArrayList<>());
                sqlNode.setChildren(new ArrayList<>());
                burNode.setChildren(new ArrayList<>());
                crNode.setChildren(new ArrayList<>());



                appNode.addChild(metaNode);
                appNode.addChild(sqlNode);
                appNode.addChild(kscNode);
                appNode.addChild(burNode);
                appNode.addChild(crNode);

                // Each category starts as not loaded, which is what makes the lazy loaders act on
                // it.
                loadedTreeViewList.put(metaNode.getId(), false);
                loadedTreeViewList.put(sqlNode.getId(), false);
                loadedTreeViewList.put(kscNode.getId(), false);
                loadedTreeViewList.put(burNode.getId(), false);
                loadedTreeViewList.put(crNode.getId(), false);
            }
        }
        // Replaces any earlier map, so flags from a previous branch cannot suppress loading on the
        // new tree.
        getView().getPageCache().put(KEY_LOADEDTREEVIEWLIST, SerializationUtils.toJsonString(loadedTreeViewList));
    }

    private void initGitCombo() {
        try {
            List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
            // With no related projects it returns quietly; initData then reports the unlinked
            // project.
            if (projectInfoList == null) {
                return;
            }
            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            String projectNumber = (String) this.getView().getFormShowParameter().getCustomParam("projectNumber");
            RelatedProjectInfo projectInfo = projectInfoList.stream().filter(
                    c -> c.getProjectNumber().equals(projectNumber)
            ).findFirst().orElse(null);

            if (projectInfo != null) {
                // Branch names are listed from the project's repository using the cached GitLab
                // credentials.
                List<String> branchList = MetaPushGitOperationUtil.getBranches(projectInfo.getWarehouseUrl(), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd());
                ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_BRANCH);
                List<ComboItem> comboItems = new ArrayList<>(10);
                for (String branchName : branchList) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(branchName));
                    comboItem.setValue(branchName);
                    comboItems.add(comboItem);
                }
                comboEdit.setComboItems(comboItems);
                // Prefers the branch stored for this project; if that branch no longer exists on
                // the remote, main is selected and the user is told.
                String currentBranch = MetaDataOperationUtil.getBranchByProjectNumber(projectNumber);
                if (branchList.contains(currentBranch)) {
                    this.getModel().setValue(KEY_BRANCH, currentBranch);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前默认分支已被删除，已切换为main分支。", "SelectDataBuildPlugin_17", "dcs-dcsplat-formplugin"));
                    this.getModel().setValue(KEY_BRANCH, "main");
                }
                // A single branch (or none) leaves nothing to choose, so the combo is hidden.
                if (branchList.size() <= 1) {
                    this.getView().setVisible(false, KEY_BRANCH);
                }
            }

        } catch (Exception ex) {
            logger.error("initGitCombo", ex);
            this.getView().showTipNotification(ResManager.loadKDString("获取分支信息失败。", "SelectDataBuildPlugin_9", "dcs-dcsplat-formplugin"));
        }
    }


    /**
     * 后台执行git拉取操作
     *
     * @return 是否成功
     */
    private boolean gitOperation(String branchName) {
        // The pull uses the branch currently in the model together with the project number from
        // the opener.
        String gitBranchName = (String) getModel().getValue(KEY_BRANCH);
        String projectNumber = (String) this.getView().getFormShowParameter().getCustomParam("projectNumber");
        String result = MetaDataOperationUtil.pullGit(gitBranchName, projectNumber);
        // A non-null result is an error message to show; null means the pull succeeded.
        if (result != null) {
            getView().showErrorNotification(result);
            return false;
        }
        return true;
    }

    /**
     * Copies checked leaves into the entry grid, one row per file, skipping rows already present
     * with the same number and metatype. The file list is stored as JSON in "filename" for
     * closedCallBack.
     */
    private void addEntity() {
        TreeView tv = getView().getControl(KEY_TREEVIEW1);
        List<Map<String, Object>> selectNodeMapList = ((TreeView) getView().getControl(KEY_TREEVIEW1)).getTreeState().getSelectedNodes();
        if (selectNodeMapList.size() > 0) {
            String strCloudList = getView().getPageCache().get("cloudlist");
            if (StringUtils.isBlank(strCloudList)) {
                getView().showErrorNotification(ResManager.loadKDString("获取数据异常。", "SelectDataBuildPlugin_1", "dcs-dcsplat-formplugin"));
                return;
            }
            List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(strCloudList, CloudGitInfo.class);
            DynamicObjectCollection entrys = getModel().getEntryEntity(KEY_ENTRYENTITY);
            // The limit counts existing rows too; for example, with 98 rows and three new leaves
            // selected, two are added and the third shows the tip and stops the loop.
            int entityCount = entrys.size();
            for (Map<String, Object> selectNodeMap : selectNodeMapList) {
                // Every selected node, parents included, is unchecked as it is processed, so the
                // tree selection is cleared for the nodes handled before any early return.
                tv.uncheckNode((String) selectNodeMap.get(KEY_ID));
                if (selectNodeMap.get("isParent") == Boolean.TRUE) {
                    continue;
                }
                String[] info = selectNodeMap.get(KEY_ID).toString().split("=");
                if (info.length == 4) {
                    if (entityCount >= 100) {
                        getView().showTipNotification(ResManager.loadKDString("最多只能选择100条数据。", "SelectDataBuildPlugin_11", "dcs-dcsplat-formplugin"));
                        return;
                    }
                    entityCount++;
                    String cloudNumber = info[0];
                    String appNumber = info[1];
                    String metaType = info[2];
                    String number = info[3];
                    GitlabFile gitlabFile = WarehouseUtil.getGitFileInfoByCloudList(cloudGitList, cloudNumber, appNumber
                            , metaType, number);
                    // Duplicates are matched on number plus a case-insensitive metatype, so the
                    // same number under another type is still added.
                    if (entrys.stream().anyMatch(
                            c -> StringUtils.equals(c.getString("number"), gitlabFile.getNumber())
                                    && metaType.equalsIgnoreCase(c.getString("metatype")))) {
                        continue;
                    }
                    int index = getModel().createNewEntryRow(KEY_ENTRYENTITY);
                    getModel().setValue(KEY_ID, gitlabFile.getId(), index);
                    getModel().setValue("number", gitlabFile.getNumber(), index);
                    getModel().setValue("name", gitlabFile.getName(), index);

                    getModel().setValue("metatype", gitlabFile.getMetaType(), index);
                    getModel().setValue("cloudnumber", gitlabFile.getCloudNumber(), index);
                    getModel().setValue("appnumber", gitlabFile.getAppNumber(), index);

                    List<MetaDataFileInfo> metadataFileList = WarehouseUtil.getMetaDataByGitFile(gitlabFile, cloudNumber, appNumber);

                    // The resolved file list is kept as JSON in the row, so building later does
                    // not need the tree or the cloud cache.
                    getModel().setValue("filename", SerializationUtils.toJsonString(metadataFileList), index);
                }
            }
        }
    }

    private void partBuild() {
        DynamicObjectCollection entrys = getModel().getEntryEntity(KEY_ENTRYENTITY);
        // Building needs at least one grid row; the dialog is not opened otherwise.
        if (entrys.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要构建的数据。", "SelectDataBuildPlugin_12", "dcs-dcsplat-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        // Opens the build-options dialog modally, passing the project id; its answer comes back to
        // closedCallBack under KEY_PARTBUILD_RESULT.
        fsp.setCustomParam("gitStatus", "partBuildFromGit");
        fsp.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam("id"));
        fsp.setFormId("dcsplat_partbuild");
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("460");
        inlineStyleCss.setHeight("240");
        fsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, KEY_PARTBUILD_RESULT));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return, for example when the dialog is closed without confirming, does nothing.
        if (returnData != null && closedCallBackEvent.getActionId().equals(KEY_PARTBUILD_RESULT)) {
            DynamicObjectCollection entrys = getModel().getEntryEntity(KEY_ENTRYENTITY);
            List<MetaDataFileInfo> metadataFileList = new ArrayList<>(1);
            for (DynamicObject object : entrys) {
                // Rebuilds the full file list from the JSON that addEntity stored in each row's
                // "filename" field.
                List<MetaDataFileInfo> dataList = SerializationUtils.fromJsonStringToList(object.getString("filename"), MetaDataFileInfo.class);
                metadataFileList.addAll(dataList);
            }
            PartBuildVersionParam partBuildParam = new PartBuildVersionParam();
            Map<String, Object> data = (Map<String, Object>) returnData;
            // The dialog's boolean "code" selects the build content: true gives
            // "partMetadataAndCode", false gives "partMetadata".
            if ((boolean) data.get("code")) {
                partBuildParam.setBuildContent("partMetadataAndCode");
            } else {
                partBuildParam.setBuildContent("partMetadata");
            }
            String version = (String) data.get("version");
            // The version is optional; it is set only when the dialog returned one.
            if (version != null) {
                partBuildParam.setBuildVersion(version);
            }
            partBuildParam.setProjectId((Long) getView().getFormShowParameter().getCustomParam("id"));
            partBuildParam.setBranch((String) getModel().getValue(KEY_BRANCH));
            partBuildParam.setMetadataFileInfoList(metadataFileList);
            // Like beforeClick, the parameter is passed here before the request; unlike it, this
            // form stays open and only shows a notification.
            MetaDataOperationUtil.getRequestBody(partBuildParam);
            try {
                CustomApiResult<String> result = DcsApiRequestUtil.partBuildVersion(partBuildParam);
                if (result.isStatus()) {
                    getView().showSuccessNotification(ResManager.loadKDString("发起部分包构建成功。", "SelectDataBuildPlugin_13", "dcs-dcsplat-formplugin"));
                } else {
                    getView().showErrorNotification(result.getMessage());
                }

            } catch (Exception ex) {
                logger.error("PostPartBuild fail", ex);
                getView().showErrorNotification(ResManager.loadKDString("发起部分包构建异常：%s。", "SelectDataBuildPlugin_2", "dcs-dcsplat-formplugin", ex.getMessage()));
            }
        }
    }
}
