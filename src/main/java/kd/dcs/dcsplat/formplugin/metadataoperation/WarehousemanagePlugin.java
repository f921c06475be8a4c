/*
 * Lists, for one related project and Git branch, the clouds, apps and repository files of a local
 * Git working copy as a tree, and compares each file with its database counterpart in an entry
 * grid. It also lets the user delete a file or roll it back to an earlier commit, then commits and
 * pushes the change. initData fills the project and branch combos, pulls, caches the file tree as
 * JSON under the page cache key "cloudlist" and builds the tree. Tree clicks load an app's files
 * on demand into the grid, with a status code and row colors. Row operations open modal forms
 * whose closed callbacks run deleteMeta or revertFile under one shared distributed lock.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ClientActions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignCloudMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.CrDataInfo;
import kd.dcs.dcsplat.common.model.FilterCloudApp;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.model.gitfile.AppGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.CloudGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.GitlabFile;
import kd.dcs.dcsplat.common.model.gitfile.MetaDataGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.MetaTypeEnum;
import kd.dcs.dcsplat.common.request.SendLogRequest;
import kd.dcs.dcsplat.common.response.CheckOutObject;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;
import kd.dcs.dcsplat.common.utils.WarehouseUtil;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.jetbrains.annotations.NotNull;

/**
 * 仓库管理
 */
public class WarehousemanagePlugin extends AbstractFormPlugin implements TreeNodeClickListener, CellClickListener {
    private static final Log logger = LogFactory.getLog(WarehousemanagePlugin.class);

    /**
     * 删除返回
     */
    private static final String KEY_DELETE_RESULT = "KEY_DELETE_RESULT";

    /**
     * Field key of the project combo. Its value is a project number, and a change reloads branches
     * and data in propertyChanged.
     */
    private static final String KEY_PROJECT_INFO = "projectinfo";

    /**
     * Name of the custom form parameter carrying a JSON FilterCloudApp: a cloud number and an
     * optional list of app numbers. When present, it preselects a project on first load and limits
     * the tree to that cloud and those apps.
     */
    private static final String KEY_FILTER_VERSION = "filterVersion";

    /**
     * Same key as KEY_SHOWALLTREE. It serves as the propertyChanged case label, so ticking or
     * clearing the checkbox rebuilds the tree with or without the filter.
     */
    private static final String KEY_FILTERFLEX = "showalltree";

    /**
     * Conversion rule rows read from T_BOTP_ConvertRule. The field is assigned only when a "cr"
     * tree node is clicked, and addEntity reads it for CR rows, so it keeps whatever the last such
     * click loaded.
     */
    private CrDataInfo[] crDataInfoList;

    /**
     * The show-all checkbox. loadTreeInfo unboxes its value as a Boolean whenever a filter
     * parameter is present, so the field must hold a non-null value then.
     */
    private static final String KEY_SHOWALLTREE = "showalltree";

    /**
     * 表单初始化创建完数据后
     *
     * @param event
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        // The first load passes true, so the project is taken from the form parameters and the
        // branch combo is filled. Under a filter, the first kept app's metadata node is also
        // clicked automatically.
        initData(true);
    }

    /**
     * 注册控件监听
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // All four buttons get click listeners, but beforeClick in this class acts only on
        // btnrefresh.
        this.addClickListeners("btnadd", "btnremove", "btnallremove", "btnrefresh");

        // Node clicks go to treeNodeClick, which clears and refills the entry grid from the cached
        // tree.
        TreeView metaTreeView = getView().getControl("metatreeview");
        metaTreeView.addTreeNodeClickListener(this);

        // Cell clicks go to cellClick, which opens a help link for rows in conflict.
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    /**
     * 按钮点击前事件
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control) evt.getSource();
        String itemKey = source.getKey();

        // A control without a key cannot match any case, so the click is ignored here.
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }

        switch (itemKey) {
            case "btnrefresh":
                // Passing false keeps the project preselection and the branch combo as they are,
                // and reloads the tree after a fresh pull.
                initData(false);
                break;

            default:
                break;
        }
    }

    /**
     * 单元格点击，冲突时打开说明链接
     *
     * @param event the CellClickEvent
     */
    @Override
    public void cellClick(CellClickEvent event) {
        // Only the status column reacts to clicks; clicks on any other cell do nothing.
        if ("checkresult".equals(event.getFieldKey())) {
            Object rowData = this.getModel().getValue("checkresult", event.getRow());
            if (rowData != null) {
                String checkResult = rowData.toString();
                String url = null;
                // The link is read from the application cache "dcs" under "idDiscord", and only
                // for status "1", which setLineColor marks as a team conflict.
                IAppCache cache = AppCache.get("dcs");

                switch (checkResult) {
                    case "1":
                        url = cache.get("idDiscord", String.class);
                        break;
                    default:
                        break;
                }

                // Any other status, or a missing or empty cached link, leaves the view unchanged.
                if (url == null || "".equals(url)) {
                    return;
                }
                this.getView().openUrl(url);
            }
        }
    }

    /**
     * Double clicks need no handling, but the CellClickListener interface requires this method.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * 值改变事件
     *
     * @param e 值改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            // Exceptions thrown by a reload or by initGitCombo are caught below, logged and shown
            // as a data error notification, so they never escape the event.
            String fieldKey = e.getProperty().getName();
            switch (fieldKey) {
                case "gitlabbranch":
                    String branchName = (String) this.getModel().getValue("gitlabbranch");
                    // A non-blank branch triggers a full reload on that branch, followed by a
                    // success notice. A blank value is replaced by "main", the same fallback
                    // initGitCombo uses.
                    if (null != branchName && !StringUtils.isBlank(branchName)) {
                        this.initData(false);
                        this.getView().showSuccessNotification(ResManager.loadKDString("分支已切换。",
                                "WarehousemanagePlugin_18", "dcs-dcsplat-formplugin", new Object[0]));
                    } else {
                        this.getModel().setValue("gitlabbranch", "main");
                    }
                    break;
                case KEY_FILTERFLEX:
                    this.initData(false);
                    break;
                // Another project has branches of its own, read before the reload; choosing its
                // branch is no branch switch.
                case KEY_PROJECT_INFO:
                    this.getModel().beginInit();
                    this.initGitCombo();
                    this.getModel().endInit();
                    // After the branch combo is refilled, the reload pulls and lists the new
                    // project on whichever branch initGitCombo selected.
                    this.initData(false);
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            logger.error("propertyChanged fail", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("数据异常：%s。",
                    "WarehousemanagePlugin_19", "dcs-dcsplat-formplugin", ex.getMessage()));
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = getControl("entryentity");
        // Runs as each grid row is packaged for the client. It reads the row's metatype before the
        // operation column's items are sent.
        entryGrid.addPackageDataListener(pkEvent -> {
            String metadatatype = pkEvent.getRowData().getString("metatype");

            if (pkEvent.getSource() instanceof OperationColumn) {
                // 操作列对象
                OperationColumn oc = (OperationColumn) pkEvent.getSource();
                if ("operationcolumnap".equalsIgnoreCase(oc.getKey())) {
                    // 操作列数据，判断子页面的操作
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        // Rollback is offered only on rows of type METADATA. For every other type
                        // the revert item is both hidden and locked, so it cannot be seen or
                        // triggered.
                        if ("revert".equalsIgnoreCase(operationColItem.getOperationKey())) {
                            // 隐藏回滚按钮
                            if (!MetaTypeEnum.METADATA.getMetaType().equalsIgnoreCase(metadatatype)) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 页面操作逻辑
     *
     * @param args args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();

        String operate = "";

        // Only Donothing operations supply an operate key. Any other source leaves operate empty,
        // so the switch below matches nothing, although the status check still runs.
        if (source instanceof Donothing) {
            Donothing btn = (Donothing) args.getSource();
            operate = btn.getOperateKey();
        }

        // 获取当前选择行
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The grid's current row is the target; its status, number, type and path decide what
        // follows.
        DynamicObject selectedData = this.getModel().getEntryRowEntity("entryentity", index);
        String result = selectedData.getString("checkresult");
        // Status "3" is written by addEntity for checked-out metadata. The method stops with a tip
        // before either operation is prepared.
        if ("3".equals(result)) {
            this.getView().showTipNotification(ResManager.loadKDString("元数据已被签出，禁止操作。",
                    "WarehousemanagePlugin_56", "dcs-dcsplat-formplugin"));
            return;
        }

        // The file is looked up in the tree cached under "cloudlist", not read from disk. It
        // therefore includes apps loaded on demand and deletions already written back to the
        // cache.
        List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("cloudlist"), CloudGitInfo.class);
        String number = selectedData.getString("number");
        String checkResult = selectedData.getString("checkresult");
        String metaType = selectedData.getString("metatype");
        // Enum.valueOf needs the stored metatype text to equal a MetaTypeEnum constant name
        // exactly; any other text throws IllegalArgumentException.
        GitlabFile gitFile = WarehouseUtil.findMetaDataFromCloudList(cloudGitList, number, Enum.valueOf(MetaTypeEnum.class, metaType));

        // 匹配对应操作
        switch (operate) {
            // 删除
            case "delete":
                // The confirmation form reports back to closedCallBack under KEY_DELETE_RESULT.
                // deleteMeta runs there only when the form returns a non-null value.
                FormShowParameter fsp1 = new FormShowParameter();
                fsp1.setFormId("dcsplat_deletegitlabtip");
                fsp1.setCaption(ResManager.loadKDString("删除提示", "WarehousemanagePlugin_52", "dcs-dcsplat-formplugin",
                        new Object[0]));
                fsp1.getOpenStyle().setShowType(ShowType.Modal);
                fsp1.setCloseCallBack(new CloseCallBack(this, KEY_DELETE_RESULT));
                this.getView().showForm(fsp1);

                // 临时缓存待删除信息
                this.getView().getPageCache().put("deletemetainfo", SerializationUtils.toJsonString(gitFile));
                // The row index is cached with the file, so deleteMeta removes this exact row
                // after a successful push, using the cached index rather than the current row at
                // that time.
                this.getView().getPageCache().put("deletemetaindex", String.valueOf(index));
                break;
            // 回滚
            case "revert":
                // 冲突状态不进行回滚
                if ("1".equals(checkResult)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该元数据禁止回滚。", "WarehousemanagePlugin_47", "dcs-dcsplat-formplugin",
                                    new Object[0]));
                    return;
                }

                // The history form receives the file, project, branch and Git path so it can list
                // that file's commits. The chosen commit row returns through closedCallBack with
                // action id "revertform".
                String projectNumber = (String) this.getModel().getValue("projectinfo");
                String gitBranchName = (String) this.getModel().getValue("gitlabbranch");

                FormShowParameter fsp = new FormShowParameter();
                // 回滚表单界面
                fsp.setFormId("dcsplat_metadatahistory");
                fsp.setCustomParam("metaFile", SerializationUtils.toJsonString(gitFile));
                fsp.setCustomParam("projectNumber", projectNumber);
                fsp.setCustomParam("branchname", gitBranchName);
                fsp.setCustomParam("fileGitPath", selectedData.getString("filepath"));
                fsp.getOpenStyle().setShowType(ShowType.Modal);

                // The same file JSON is cached because revertFile reads the file from the page
                // cache; the returned row supplies only the commit.
                this.getView().getPageCache().put("metaFile", SerializationUtils.toJsonString(gitFile));
                fsp.setCloseCallBack(new CloseCallBack(this, "revertform"));
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化加载数据
     */
    private void initData(boolean firstInit) {
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍等。",
                    "WarehousemanagePlugin_22", "dcs-dcsplat-formplugin", new Object[0])));

            // The project combo and the checkout cache are refreshed first, so the project value
            // read below already reflects any preselection. If no project is related, this throws
            // DcsplatException, which the catch below turns into an error notification.
            initProjectAndCheckData(firstInit);

            // The branch list depends on the chosen project, so the combo can only be filled after
            // the project is set. Later reloads keep the branch the user picked.
            if (firstInit) {
                // 初始化分支
                initGitCombo();
            }

            String gitBranchName = (String) this.getModel().getValue("gitlabbranch");
            String projectNumber = (String) this.getModel().getValue("projectinfo");

            // The related projects are re-read to confirm that the selected number is still among
            // them. An unmatched number, for example when no project was preselected, ends the
            // load without building a tree.
            List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);

            if (projectInfoList == null || projectInfoList.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("初始化失败，未关联项目。",
                        "WarehousemanagePlugin_61", "dcs-dcsplat-formplugin"));
                return;
            }

            RelatedProjectInfo projectInfo = projectInfoList.stream().filter(c -> c.getProjectNumber().equals(projectNumber)).findFirst().orElse(null);
            if (projectInfo == null) {
                return;
            }

            // The working copy is pulled before its files are read. A pull error has already been
            // shown by gitOperation; it stops the load and leaves the previous tree and rows in
            // place.
            if (!gitOperation(gitBranchName)) {
                return;
            }

            // 获取登录信息
            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            // Without cached login info, the tree is not rebuilt and the grid is not cleared.
            if (gitLabLoginInfo != null) {
                List<CloudGitInfo> cloudList = WarehouseUtil.getGitFile(projectNumber,
                        gitBranchName);

                // "cloudlist" is the page's shared state. beforeDoOperation, treeNodeClick,
                // deleteMeta and modificationCacheDymTime all deserialize it, and those that
                // change it serialize it back under the same key.
                this.getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudList));
                // 清空明细
                this.getModel().deleteEntryData("entryentity");

                loadTreeInfo(cloudList, firstInit);
            }
        } catch (Exception ex) {
            logger.error("initData", ex);
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("初始化失败，%s", "WarehousemanagePlugin_0", "dcs-dcsplat" +
                            "-formplugin", new Object[0]), ex.getMessage()));
        } finally {
            // hideLoading is placed in finally, so every early return and every exception also
            // removes the loading mask.
            this.getView().hideLoading();
        }
    }

    /**
     * 子页面关闭回调
     *
     * @param closedCallBackEvent closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String gitBranchName = (String) this.getModel().getValue("gitlabbranch");
        String projectNumber = (String) this.getModel().getValue("projectinfo");

        try {
            // The checkout list is fetched fresh here rather than taken from the page cache, so a
            // checkout made after the page loaded still blocks a revert or delete.
            final List<CheckOutObject> checkOutObjectList = WarehouseUtil.getCheckOutObjectList(projectNumber);
            // Because of short-circuit evaluation, the pull in gitOperation runs only when the
            // history form returned a row. A failed pull skips the revert after its error has been
            // shown.
            if (closedCallBackEvent.getActionId().equals("revertform") && null != returnData
                    && gitOperation(gitBranchName)) {
                // 以当前时间作为新版本号
                long version = System.currentTimeMillis();
                revertFile(returnData, projectNumber, version, checkOutObjectList);
            } else if (closedCallBackEvent.getActionId().equals(KEY_DELETE_RESULT) && null != returnData) {
                deleteMeta(checkOutObjectList);
            }
        } catch (Exception ex) {
            // Any exception from either path, including fetching the checkout list, is reported
            // with the rollback failure text.
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("回滚失败，%s", "WarehousemanagePlugin_62", "dcs-dcsplat" +
                            "-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 历史元数据回滚
     *
     * @param returnData        returnData
     * @param projectNumber     projectNumber
     * @param version           version
     * @param checkOutObjectList checkOutObjectList
     */
    private void revertFile(Object returnData, String projectNumber, long version,
                            List<CheckOutObject> checkOutObjectList) {
        String gitBranchName = (String) this.getModel().getValue("gitlabbranch");
        // deleteMeta uses the same lock name, so a revert and a delete cannot hold it together.
        // tryLock does not wait: the else branch tells the user someone else is busy, and
        // try-with-resources releases the lock on every exit.
        try (DLock lock = DLock.create("DCS-metapushDLock")) {
            lock.fastMode();
            if (lock.tryLock()) {
                // 获取缓存元数据信息，包含版本号
                List<GitlabFile> revertFileList = new ArrayList<>(2);
                // The file cached by the revert branch of beforeDoOperation. Only METADATA files
                // with a checkout of type "meta" and the same number are blocked below; other
                // types are reverted whatever their checkouts.
                GitlabFile gitlabFile = SerializationUtils.fromJsonString(this.getView().getPageCache().get("metaFile"), GitlabFile.class);

                // 判断是否被管理员签出
                if (gitlabFile.getMetaType() == MetaTypeEnum.METADATA && checkOutObjectList.stream().anyMatch(c -> "meta".equals(c.getMetaType()) && c.getNumber().equals(gitlabFile.getNumber()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("元数据已被签出，禁止编辑。",
                            "WarehousemanagePlugin_58", "dcs-dcsplat-formplugin", new Object[0]));
                    return;
                }

                revertFileList.add(gitlabFile);

                // Language files travel with the main file, so the main file is always first in
                // revertFileList, and the commit covers all of them.
                if (gitlabFile.getLangFileList() != null && gitlabFile.getLangFileList().size() != 0) {
                    revertFileList.addAll(gitlabFile.getLangFileList());
                }

                // 回滚表单返回的历史记录
                DynamicObject selectedData = (DynamicObject) returnData;
                List<String> commitFileNameList = new ArrayList<>(1);
                // Commit entries are bare file names: the text after the last File.separator. For
                // example, "a/b/c" gives "c" where the separator is "/".
                revertFileList.forEach(c -> commitFileNameList.add(c.getRelativeFileName().substring(c.getRelativeFileName().lastIndexOf(File.separator) + 1)));

                // The history row supplies the commit id to restore and its commit time, which
                // goes into the commit message. A null commit id skips the whole restore, push and
                // log without a notice.
                String commitIdChoose = (String) selectedData.get("commitid");
                String revertData = selectedData.getString("committime");

                // flagdym turns true at the first file found in the chosen commit. Until then, a
                // missing file aborts with a tip. Afterwards, missing files are skipped: if the
                // main file exists but one language file is blank, the others are restored and
                // that one is left unchanged.
                boolean flagdym = false;

                if (commitIdChoose != null) {
                    List<String> formIdList = new ArrayList<>(1);
                    for (GitlabFile gitlabFileRevert : revertFileList) {
                        // 获取该元数据历史版本内容
                        String contentHistory = MetaPushGitOperationUtil.getcontentByCommitId(MetaOperationUtil.getProjectGitPath(projectNumber,
                                gitBranchName), gitlabFileRevert.getRelativeFileName(), commitIdChoose);

                        // 判断当前元数据在此版本是否存在，若不存在，禁止回滚
                        if (contentHistory != null && !StringUtils.isBlank(contentHistory)) {
                            flagdym = true;
                            // The serializer ignores collection primary key values and writes
                            // indented, line-broken XML. The same instance both reads the
                            // historical text and writes the re-versioned text.
                            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                            serializer.setColloctionIgnorePKValue(true);
                            serializer.setNewlines(true);
                            serializer.setIndent(true);

                            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(contentHistory
                                    , null);
                            // Form and entity metas get the new version and a modify date equal to
                            // that instant, so the restored copy carries the revert time rather
                            // than the historical one. App and cloud metas only get their modify
                            // date set to now.
                            deployNew.setVersion(version);
                            List<AbstractDesignMeta> abstractDesignMetaList = deployNew.getDesignMetas();

                            for (AbstractDesignMeta ab : abstractDesignMetaList) {
                                if (ab instanceof DesignFormMeta) {
                                    ((DesignFormMeta) ab).setVersion(version);
                                    ((DesignFormMeta) ab).setModifyDate(new Date(version));
                                } else if (ab instanceof DesignEntityMeta) {
                                    ((DesignEntityMeta) ab).setVersion(version);
                                    ((DesignEntityMeta) ab).setModifyDate(new Date(version));
                                } else if (ab instanceof DesignAppMeta) {
                                    ((DesignAppMeta) ab).setModifyDate(new Date());
                                } else if (ab instanceof DesignCloudMeta) {
                                    ((DesignCloudMeta) ab).setModifyDate(new Date());
                                }
                            }

                            String newVersionContent = serializer.serializeToString(deployNew, DeployMetadata.class);
                            // The content is deployed to the database before the file is written,
                            // so both hold the same restored content with the same version.
                            MetadataDao.deployMetadata(deployNew, null, null);
                            // 写回本地仓库文件
                            MetaPushGitOperationUtil.saveFile(gitlabFileRevert.getRelativeFileName(), newVersionContent,
                                    MetaOperationUtil.getProjectGitPath(projectNumber, gitBranchName));

                            // No.1 修改元数据，回滚对应的元数据
                            if (MetaTypeEnum.METADATA == gitlabFile
                                    .getMetaType()) {
                                // The check tests the main file's type, so every deployed file of
                                // a METADATA row, language files included, is rebuilt and its id
                                // is added to formIdList for the cache clearing below.
                                MetadataDao.rebuildRuntimeMetaById(deployNew.getId());
                                formIdList.add(deployNew.getId());
                            }
                        } else if (!flagdym) {
                            this.getView().showTipNotification(ResManager.loadKDString("本条历史中当前元数据被删除，禁止回滚到本条历史。",
                                    "WarehousemanagePlugin_36", "dcs-dcsplat-formplugin", new Object[0]));
                            return;
                        }
                    }

                    // No.2 回滚元数据缓存
                    MetadataDao.clearSubRuntimeMeta(formIdList);

                    // The cached login supplies the push credentials. commitAndPush returns
                    // "success_commitandpush" on success, and any other text is shown as the
                    // failure reason.
                    GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();

                    // 提交远程分支
                    String result = MetaPushGitOperationUtil.commitAndPush(MetaOperationUtil.getProjectGitPath(projectNumber,
                            gitBranchName), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd(), String.format(
                            "dcsrevertverionto:%s。", revertData), commitFileNameList);

                    // 修改缓存修改时间
                    modificationCacheDymTime(version);

                    // The row times and the cached version were already updated just before this
                    // check, whatever the outcome. Only the color reset, the API log and the
                    // success notice depend on the push succeeding.
                    if (!"success_commitandpush".equals(result)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("协同开发云回滚元数据失败：%s。",
                                "WarehousemanagePlugin_25", "dcs-dcsplat-formplugin", new Object[0]), result));
                    } else {
                        // 若当前行颜色处于同步远程，修改色值
                        EntryGrid entryGrid = getControl("entryentity");
                        // Only the first selected row is examined. A row in status "2", a branch
                        // difference, gets the default white background and black text back and
                        // status "0".
                        Arrays.stream(entryGrid.getSelectRows()).findFirst().ifPresent(i -> {
                            String checkResult = (String) this.getModel().getValue("checkresult", i);
                            if ("2".equals(checkResult)) {
                                List<Integer> rowList = new ArrayList<>(1);
                                rowList.add(i);
                                // 恢复
                                changeEntityColor("#FFFFFF", "#000000", rowList);
                                this.getModel().setValue("checkresult", "0", i);
                            }
                        });

                        // After a successful push, the operation name and the committed file names
                        // are reported through the DCS API log.
                        SendLogRequest sendLogRequest = MetaDataOperationUtil.getRequestBody(new SendLogRequest());
                        sendLogRequest.setMethod("revertMetaFromGit");
                        sendLogRequest.setRequestParam(SerializationUtils.toJsonString(commitFileNameList));
                        DcsApiRequestUtil.sendLog(sendLogRequest);
                        this.getView().showSuccessNotification(ResManager.loadKDString("回滚元数据成功。",
                                "WarehousemanagePlugin_26", "dcs-dcsplat-formplugin", new Object[0]));
                    }

                    // Written for every attempt that reached the push, successful or not, naming
                    // the Git user and the metadata number.
                    logger.info("操作:回滚。\r\n操作人:" + gitLabLoginInfo.getUser() + "\r\n操作元数据:" + gitlabFile.getNumber());
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("其他用户正在操作GitLab，请稍后再试。",
                        "WarehousemanagePlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
            }

        } catch (Exception ex) {
            logger.error("KEY_REVERT", ex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("回滚失败：%s。",
                    "WarehousemanagePlugin_27", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 修改缓存内元数据
     *
     * @param version version
     */
    private void modificationCacheDymTime(long version) {
        // The same formatted version fills both the database and the Git time columns of the
        // current row, since revertFile wrote that version to both.
        String formattedTime = MetaDataOperationUtil.getDateTimeByVersion(version);
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");

        this.getModel().setValue("dbmodifydatauser", formattedTime, index);
        this.getModel().setValue("gitmodifydateuser", formattedTime, index);

        DynamicObject selectData = this.getModel().getEntryRowEntity("entryentity", index);

        // The row's cloud, app and number locate the matching MetaDataGitInfo in the cached tree.
        // A missing entry at any level leaves the cache unchanged.
        String cloudNumber = selectData.getString("cloudnumber");
        String appNumber = selectData.getString("appnumber");
        String metaNumber = selectData.getString("number");

        List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("cloudlist"), CloudGitInfo.class);

        CloudGitInfo cloudGitInfo = cloudGitList.stream().filter(c -> StringUtils.equals(
                c.getCloudNumber(), cloudNumber)).findFirst().orElse(null);

        if (cloudGitInfo != null && cloudGitInfo.getAppInfoList() != null) {
            AppGitInfo appGitInfo = cloudGitInfo.getAppInfoList().stream().filter(c -> StringUtils.equals(c.getAppNumber(), appNumber)).findFirst().orElse(null);
            if (appGitInfo != null && appGitInfo.getMetaDataInfoList() != null) {
                MetaDataGitInfo metaDataGitInfo = appGitInfo.getMetaDataInfoList().stream().filter(c -> StringUtils.equals(c.getNumber(), metaNumber)).findFirst().orElse(null);
                if (metaDataGitInfo != null) {
                    // Storing the new version in the cache means that a later grid rebuild from
                    // it, where addEntity compares versions, sees the reverted version instead of
                    // the old one.
                    metaDataGitInfo.setVersion(version);
                    this.getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudGitList));
                }
            }
        }
    }

    /**
     * 对话框回调
     *
     * @param messageBoxClosedEvent 回调事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "jump":
                // The "jump" confirmation opens the project management page in a new main tab and
                // then closes this form.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("dcsplat_projectmgr");

                // The page id is kept in the page cache, so repeated jumps pass the same id. The
                // first jump generates a 10-character random id and stores it.
                String pageId = this.getView().getPageCache().get("openprojectmgr");

                if (pageId == null || StringUtils.isBlank(pageId)) {
                    String pageIdCreate = MetaDataOperationUtil.generateRandomString(10);
                    this.getView().getPageCache().put("openprojectmgr", pageIdCreate);
                    fsp.setPageId(pageIdCreate);
                } else {
                    fsp.setPageId(pageId);
                }

                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 树点击事件根据节点id查询明细
     *
     * @param evt 节点事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView treeView = (TreeView) evt.getSource();
        // Only the first selected node is used; with no selection, nothing happens.
        List<Map<String, Object>> selectRowData = treeView.getTreeState().getSelectedNodes();

        if (selectRowData.size() == 0) {
            return;
        }

        Map<String, Object> node = selectRowData.get(0);
        // The checkout list cached by initProjectAndCheckData is narrowed below to the clicked
        // cloud and app before it reaches addEntity.
        String checkDataObject = this.getView().getPageCache().get("CheckOutObject");
        List<CheckOutObject> checkOutObjectList = SerializationUtils.fromJsonStringToList(checkDataObject, CheckOutObject.class);

        // 判读当前点击是否为父节点
        if (node.get("isParent") != null && "true".equals(node.get("isParent").toString())) {
            // App node ids have the form "cloud=app". For "C1=A1", '=' is at index 2, giving cloud
            // "C1" and app "A1". Cloud node ids contain no '=', so indexOf gives -1 and clicking
            // them loads nothing.
            String nodeId = (String) node.get("id");
            int index = nodeId.indexOf("=");
            if (index > 0) {
                String cloudNumber = nodeId.substring(0, index);
                String appNumber = nodeId.substring(index + 1);
                String gitBranchName = (String) this.getModel().getValue("gitlabbranch");

                checkOutObjectList = checkOutObjectList.stream().filter(c -> c.getCloudNumber().equals(cloudNumber) && c.getAppNumber().equals(appNumber)).collect(Collectors.toList());

                // The working copy is pulled before the app's files are read. A pull error ends
                // the click with the grid unchanged.
                if (!gitOperation(gitBranchName)) {
                    return;
                }

                List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("cloudlist"), CloudGitInfo.class);
                String projectNumber = (String) this.getModel().getValue("projectinfo");

                CloudGitInfo cloudinfo = cloudGitList.stream().filter(c -> cloudNumber.equals(c.getCloudNumber())).findFirst().orElse(null);

                if (cloudinfo != null && cloudinfo.getAppInfoList() != null) {
                    AppGitInfo appGitInfo = cloudinfo.getAppInfoList().stream().filter(c -> appNumber.equals(c.getAppNumber())).findFirst().orElse(null);
                    if (appGitInfo == null) {
                        return;
                    }

                    // 判断节点元数据是否已加载，若没有加载，则加载元数据
                    if (!appGitInfo.isLoad()) {
                        try {
                            // The load fills the app's lists inside the deserialized tree, and the
                            // whole tree is written back so later clicks find the app already
                            // loaded. On failure, an error is shown and the method continues with
                            // whatever lists the app already has.
                            WarehouseUtil.loadMetaDataAndSql(appGitInfo.getAppXmlPath(),
                                    MetaOperationUtil.getProjectGitPath(projectNumber, gitBranchName), cloudinfo, appGitInfo, projectNumber, gitBranchName);

                            this.getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudGitList));
                        } catch (Exception e) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("读取元数据失败:%s",
                                    "WarehousemanagePlugin_48", "dcs-dcsplat-formplugin", new Object[0]), e.getMessage()));
                            logger.error("loadMetaDataAndSql-", e);
                        }
                    }

                    // 清空原数据
                    this.getModel().deleteEntryData("entryentity");
                    DynamicObject[] metaDataDBList = null;
                    List<Object> fileList = new ArrayList<>();

                    // The app-level view always offers saving to the database, unlike the SQL,
                    // balance rule and conversion leaves.
                    this.getView().setVisible(true, "savetodb");
                    // The tip appears only when the metadata, KSC and conversion lists are all
                    // empty; SQL scripts and balance rules are not considered. The grid has
                    // already been cleared at this point.
                    if ((appGitInfo.getMetaDataInfoList() == null || appGitInfo.getMetaDataInfoList().size() == 0) && (appGitInfo.getKscInfoList() == null || appGitInfo.getKscInfoList().size() == 0)
                            && (appGitInfo.getCrInfoList() == null || appGitInfo.getCrInfoList().size() == 0)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前应用下无数据。",
                                "WarehousemanagePlugin_53", "dcs-dcsplat-formplugin", new Object[0]));
                        return;
                    }

                    DynamicObject appDbInfo = null;
                    DynamicObject cloudDbInfo = null;
                    // 读取元数据
                    if (appGitInfo.getMetaDataInfoList() != null && appGitInfo.getMetaDataInfoList().size() != 0) {
                        // This view lists metadata files first, then KSC files. The app and cloud
                        // database rows are loaded for any APP or CLOUD entries addEntity finds
                        // among them.
                        fileList.addAll(appGitInfo.getMetaDataInfoList());
                        appDbInfo = getAppInfosByNumber(appNumber);
                        cloudDbInfo = getCloudInfosByNumber(cloudNumber);

                        List<String> metaNumbers = appGitInfo.getMetaDataInfoList().stream().map(GitlabFile::getNumber).collect(Collectors.toList());
                        if (metaNumbers.size() != 0) {
                            metaDataDBList = getMetaDataTimeByNumbers(metaNumbers);
                        }
                    }

                    // 读取KSC
                    if (appGitInfo.getKscInfoList() != null && appGitInfo.getKscInfoList().size() != 0) {
                        fileList.addAll(appGitInfo.getKscInfoList());
                    }

                    addEntity(fileList, metaDataDBList, appDbInfo, cloudDbInfo, checkOutObjectList);
                }
            }
        } else {
            String gitBranchName = (String) this.getModel().getValue("gitlabbranch");

            if (!gitOperation(gitBranchName)) {
                return;
            }

            List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("cloudlist"), CloudGitInfo.class);

            String projectNumber = (String) this.getModel().getValue("projectinfo");
            String id = (String) selectRowData.get(0).get("id");
            if (StringUtils.isNotBlank(id)) {
                // Leaf ids have three parts. For example, "C1=A1=sql" splits into cloud "C1", app
                // "A1" and type "sql"; ids with any other number of parts are ignored.
                String[] info = id.split("=");
                if (info.length == 3) {
                    String cloudNumber = info[0];
                    String appNumber = info[1];
                    String metaType = info[2];

                    checkOutObjectList = checkOutObjectList.stream().filter(c -> c.getCloudNumber().equals(cloudNumber) && c.getAppNumber().equals(appNumber)).collect(Collectors.toList());

                    CloudGitInfo cloudinfo = cloudGitList.stream().filter(c -> cloudNumber.equals(c.getCloudNumber())).findFirst().orElse(null);

                    if (cloudinfo != null && cloudinfo.getAppInfoList() != null) {
                        AppGitInfo appGitInfo = cloudinfo.getAppInfoList().stream().filter(c -> appNumber.equals(c.getAppNumber())).findFirst().orElse(null);
                        if (appGitInfo == null) {
                            return;
                        }

                        // 判断节点元数据是否已加载，若没有加载，则加载元数据
                        if (!appGitInfo.isLoad()) {
                            try {
                                WarehouseUtil.loadMetaDataAndSql(appGitInfo.getAppXmlPath(),
                                        MetaOperationUtil.getProjectGitPath(projectNumber, gitBranchName), cloudinfo, appGitInfo, projectNumber, gitBranchName);

                                this.getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudGitList));
                            } catch (Exception e) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("读取元数据失败:%s",
                                        "WarehousemanagePlugin_48", "dcs-dcsplat-formplugin", new Object[0]), e.getMessage()));
                                logger.error("loadMetaDataAndSql-", e);
                            }
                        }

                        // 清空原数据
                        this.getModel().deleteEntryData("entryentity");

                        DynamicObject appDbInfo = null;
                        DynamicObject cloudDbInfo = null;
                        DynamicObject[] metaDataDBList = null;
                        List<Object> fileList = new ArrayList<>();

                        // Each type sets the save-to-database button: shown for meta and ksc,
                        // hidden for sql, bur and cr. An empty list ends the click with a tip
                        // after the grid has already been cleared.
                        if ("meta".equals(metaType)) {
                            this.getView().setVisible(true, "savetodb");
                            if (appGitInfo.getMetaDataInfoList() == null || appGitInfo.getMetaDataInfoList().size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前应用下没有元数据。",
                                        "WarehousemanagePlugin_28", "dcs-dcsplat-formplugin", new Object[0]));
                                return;
                            }
                            fileList.addAll(appGitInfo.getMetaDataInfoList());
                            appDbInfo = getAppInfosByNumber(appNumber);
                            cloudDbInfo = getCloudInfosByNumber(cloudNumber);

                            List<String> metaNumbers = appGitInfo.getMetaDataInfoList().stream().map(GitlabFile::getNumber).collect(Collectors.toList());
                            if (metaNumbers.size() != 0) {
                                metaDataDBList = getMetaDataTimeByNumbers(metaNumbers);
                            }
                        } else if ("sql".equals(metaType)) {
                            this.getView().setVisible(false, "savetodb");
                            if (appGitInfo.getSqlInfoList() == null || appGitInfo.getSqlInfoList().size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前应用下没有SQL脚本。",
                                        "WarehousemanagePlugin_29", "dcs-dcsplat-formplugin", new Object[0]));
                                return;
                            }
                            fileList.addAll(appGitInfo.getSqlInfoList());
                        } else if ("ksc".equals(metaType)) {
                            this.getView().setVisible(true, "savetodb");
                            if (appGitInfo.getKscInfoList() == null || appGitInfo.getKscInfoList().size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前应用下没有KSC脚本。",
                                        "WarehousemanagePlugin_50", "dcs-dcsplat-formplugin", new Object[0]));
                                return;
                            }
                            fileList.addAll(appGitInfo.getKscInfoList());
                        } else if ("bur".equals(metaType)) {
                            this.getView().setVisible(false, "savetodb");
                            if (appGitInfo.getBurInfoList() == null || appGitInfo.getBurInfoList().size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前应用下没有余额更新规则。",
                                        "WarehousemanagePlugin_59", "dcs-dcsplat-formplugin", new Object[0]));
                                return;
                            }

                            // Balance rules are matched by app id, not by number, so the app row
                            // must exist. Otherwise metaDataDBList stays null and the rows show no
                            // database time.
                            appDbInfo = getAppInfosByNumber(appNumber);
                            if (appDbInfo != null) {
                                metaDataDBList = getBurTimeByAppNumber(appDbInfo.getString("id"));
                            }
                            fileList.addAll(appGitInfo.getBurInfoList());
                        } else if ("cr".equals(metaType)) {
                            this.getView().setVisible(false, "savetodb");
                            if (appGitInfo.getCrInfoList() == null || appGitInfo.getCrInfoList().size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前应用下没有单据转换。",
                                        "WarehousemanagePlugin_64", "dcs-dcsplat-formplugin", new Object[0]));
                                return;
                            }

                            appDbInfo = getAppInfosByNumber(appNumber);
                            cloudDbInfo = getCloudInfosByNumber(cloudNumber);

                            // Conversion numbers end with the rule id after the last underscore;
                            // getCrTimeByNumbers relies on that to query by id.
                            List<String> crNumbers = appGitInfo.getCrInfoList().stream().map(GitlabFile::getNumber).collect(Collectors.toList());
                            if (crNumbers.size() != 0) {
                                crDataInfoList = getCrTimeByNumbers(crNumbers);
                            }

                            fileList.addAll(appGitInfo.getCrInfoList());
                        }

                        // An unrecognized type leaves fileList empty, so addEntity adds no rows.
                        addEntity(fileList, metaDataDBList, appDbInfo, cloudDbInfo, checkOutObjectList);
                    }
                }
            }
        }

    }


    /**
     * 删除元数据
     *
     * @param checkOutObjectList checkOutObjectList
     */
    private void deleteMeta(List<CheckOutObject> checkOutObjectList) {
        String gitBranchName = (String) this.getModel().getValue("gitlabbranch");
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();

        // The pull comes first so the delete and push work on the latest remote state. A pull
        // error ends the delete before the lock is taken.
        if (!gitOperation(gitBranchName)) {
            return;
        }

        // Same lock as revertFile. tryLock does not wait, so a concurrent GitLab operation gets
        // the busy tip instead.
        try (DLock lock = DLock.create("DCS-metapushDLock")) {
            lock.fastMode();
            if (lock.tryLock()) {
                try {
                    // The file and row index were cached by the delete branch of beforeDoOperation
                    // before the confirmation form opened.
                    GitlabFile gitlabFile = SerializationUtils.fromJsonString(
                            this.getView().getPageCache().get(
                                    "deletemetainfo"), GitlabFile.class);
                    // 若元数据已删除
                    if (gitlabFile == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已被删除。",
                                "WarehousemanagePlugin_8", "dcs-dcsplat-formplugin", new Object[0]));
                        return;
                    }

                    // As in revertFile, only METADATA files with a checkout of type "meta" and the
                    // same number are blocked.
                    if (gitlabFile.getMetaType() == MetaTypeEnum.METADATA && checkOutObjectList.stream().anyMatch(c -> "meta".equals(c.getMetaType()) && c.getNumber().equals(gitlabFile.getNumber()))) {
                        this.getView().showTipNotification(ResManager.loadKDString("元数据已被签出，禁止编辑。",
                                "WarehousemanagePlugin_58", "dcs-dcsplat-formplugin", new Object[0]));
                        return;
                    }


                    MetaTypeEnum metaType = gitlabFile.getMetaType();
                    List<String> filePathList = new ArrayList<>(1);
                    // All paths are relative to the project's working copy. The main file comes
                    // first, followed by any language files.
                    filePathList.add(gitlabFile.getRelativeFileName());
                    List<CloudGitInfo> cloudGitList = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("cloudlist"), CloudGitInfo.class);

                    // 存在多语文件时，一起删除
                    if (gitlabFile.getLangFileList() != null) {
                        for (GitlabFile langFile : gitlabFile.getLangFileList()) {
                            filePathList.add(langFile.getRelativeFileName());
                        }
                    }

                    // The working copy path is derived from both the project and the branch, and
                    // the same path is used for the delete and the push.
                    String projectNumber = (String) this.getModel().getValue("projectinfo");
                    // 批量删除文件
                    MetaPushGitOperationUtil.deleteFile(MetaOperationUtil.getProjectGitPath(projectNumber,
                            gitBranchName), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd(), filePathList);

                    // The commit lists bare file names, for example "a/b/c" becomes "c", built the
                    // same way revertFile builds its list.
                    List<String> commitFileNameList = new ArrayList<>(1);
                    for (String deleteFile : filePathList) {
                        File filefullPath = new File(deleteFile);
                        commitFileNameList.add(filefullPath.getName());
                    }

                    // 判断若是sql脚本，需要删除App元数据下的sql列表
                    if (MetaTypeEnum.SQL == metaType) {
                        // SQL scripts are also listed in the app XML at appXmlPath + appNumber +
                        // ".xml", so "p/" and "A1" give "p/A1.xml". The deleted paths are removed
                        // from it, and that XML joins the commit.
                        AppGitInfo appGitInfo = Objects.requireNonNull(cloudGitList.stream().filter(c -> c.getCloudNumber().equals(gitlabFile.getCloudNumber())).findFirst().orElse(null)).getAppInfoList().stream().filter(c -> c.getAppNumber().equals(gitlabFile.getAppNumber())).findFirst().orElse(null);
                        assert appGitInfo != null;
                        MetaOperationUtil.deleteSqlInfoFromappXml(appGitInfo.getAppXmlPath() + appGitInfo.getAppNumber() + ".xml", filePathList);
                        commitFileNameList.add(appGitInfo.getAppNumber() + ".xml");
                    }

                    // 提交远程分支
                    String result = MetaPushGitOperationUtil.commitAndPush(MetaOperationUtil.getProjectGitPath(projectNumber,
                            gitBranchName), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd(), "dcs deletefile",
                            commitFileNameList);
                    // After a failed push, the grid row and the cached tree stay as they were, so
                    // the file is still listed.
                    if (!"success_commitandpush".equals(result)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("删除文件失败：%s。", "WarehousemanagePlugin_37", "dcs-dcsplat-formplugin", result));
                        return;
                    }

                    // 获取缓存的行，并删除元数据
                    int index = Integer.parseInt(this.getView().getPageCache().get("deletemetaindex"));
                    this.getModel().deleteEntryRows("entryentity", new int[]{index});

                    // 修改本地缓存显示的元数据
                    CloudGitInfo currentCloud = cloudGitList.stream().filter(c -> c.getCloudNumber().equals(gitlabFile.getCloudNumber())).findFirst().orElse(null);
                    if (currentCloud != null) {
                        AppGitInfo currentApp = currentCloud.getAppInfoList().stream().filter(c -> gitlabFile.getAppNumber().equals(c.getAppNumber())).findFirst().orElse(null);

                        if (currentApp != null) {
                            // SQL entries are removed by number alone; the CR, BUR and KSC lists
                            // also require a matching type. Every other type is removed from the
                            // metadata list.
                            if (MetaTypeEnum.SQL == metaType) {
                                currentApp.getSqlInfoList().removeIf(c -> c.getNumber().equals(gitlabFile.getNumber()));
                            } else if (MetaTypeEnum.CR == metaType) {
                                currentApp.getCrInfoList().removeIf(c -> c.getNumber().equals(gitlabFile.getNumber()) && metaType == c.getMetaType());
                            } else if (MetaTypeEnum.BUR == metaType) {
                                currentApp.getBurInfoList().removeIf(c -> c.getNumber().equals(gitlabFile.getNumber()) && metaType == c.getMetaType());
                            } else if (MetaTypeEnum.KSC == metaType) {
                                currentApp.getKscInfoList().removeIf(c -> c.getNumber().equals(gitlabFile.getNumber()) && metaType == c.getMetaType());
                            } else {
                                currentApp.getMetaDataInfoList().removeIf(c -> c.getNumber().equals(gitlabFile.getNumber()) && metaType == c.getMetaType());
                            }

                            this.getView().getPageCache().put("cloudlist", SerializationUtils.toJsonString(cloudGitList));
                        }
                    }

                    // Successful deletes are reported to the DCS log API with the full relative
                    // paths, language files included.
                    SendLogRequest sendLogRequest = MetaDataOperationUtil.getRequestBody(new SendLogRequest());
                    sendLogRequest.setMethod("deleteMetaFromGit");
                    sendLogRequest.setRequestParam(SerializationUtils.toJsonString(filePathList));
                    DcsApiRequestUtil.sendLog(sendLogRequest);

                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "WarehousemanagePlugin_9", "dcs-dcsplat-formplugin", new Object[0]));
                } catch (Exception ex) {
                    logger.error("KEY_DELETEOPERATION_SIGN", ex);
                    this.getView().showErrorNotification(ResManager.loadKDString("删除文件失败：%s。", "WarehousemanagePlugin_37", "dcs-dcsplat-formplugin", ex.getMessage()));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("其他用户正在操作GitLab，请稍后再试。", "WarehousemanagePlugin_17", "dcs-dcsplat-formplugin"));
            }
        }
    }

    /**
     * 加装数据实体
     *
     * @param fileList           fileList
     * @param metaDataDBList     metaDataDBList
     * @param appDbInfo          appDbInfo
     * @param cloudDbInfo        cloudDbInfo
     * @param checkOutObjectList checkOutObjectList
     */
    private void addEntity(List<Object> fileList, DynamicObject[] metaDataDBList, DynamicObject appDbInfo, DynamicObject cloudDbInfo, List<CheckOutObject> checkOutObjectList) {
        try {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            TableValueSetter vs = new TableValueSetter();

            // Setter row i matches fileList element i. Every element is cast to GitlabFile, so
            // callers must pass only GitlabFile objects.
            for (int i = 0; i < fileList.size(); i++) {
                String dbId = null;
                String gitId = null;
                // When no counterpart is found, the ids stay null and both versions stay 0, and
                // checkGitLabInfoStatus receives these defaults.
                long dbVersion = 0;
                Long gitVersion = 0L;

                GitlabFile gitlabFile = (GitlabFile) fileList.get(i);
                vs.set("number", gitlabFile.getNumber(), i);
                vs.set("name", gitlabFile.getName(), i);
                vs.set("cloudnumber", gitlabFile.getCloudNumber(), i);
                vs.set("appnumber", gitlabFile.getAppNumber(), i);
                vs.set("filepath", gitlabFile.getRelativeFileName(), i);
                vs.set("metatype", gitlabFile.getMetaType(), i);

                // Every type except SQL and KSC is read as MetaDataGitInfo for its Git version and
                // id. The version doubles as a time stamp (revertFile sets it from
                // currentTimeMillis) and is shown as a date.
                if (MetaTypeEnum.SQL != gitlabFile.getMetaType() && MetaTypeEnum.KSC != gitlabFile.getMetaType()) {
                    MetaDataGitInfo meta = (MetaDataGitInfo) fileList.get(i);
                    vs.set("gitversion", meta.getVersion(), i);
                    vs.set("gitmetaid", meta.getId(), i);

                    String gitDateTime = MetaDataOperationUtil.getDateTimeByVersion(meta.getVersion());
                    vs.set("gitmodifydateuser", gitDateTime, i);

                    gitId = meta.getId();
                    gitVersion = meta.getVersion();
                }

                // 判断当前元数据类型
                switch (gitlabFile.getMetaType()) {
                    // Each case finds the database counterpart by number or id. There is no SQL or
                    // KSC case, so those rows get no database columns.
                    case METADATA:
                        if (metaDataDBList != null) {
                            MetaDataGitInfo meta = (MetaDataGitInfo) fileList.get(i);
                            if (meta.getAppGroupInfo() != null) {
                                vs.set("group", meta.getAppGroupInfo().getAppGroupName(), i);
                            } else {
                                vs.set("group", "", i);
                            }

                            // Matching is by number against the bos_formmeta rows. The database
                            // version is shown as a time and kept for the status comparison.
                            DynamicObject metaDynamic = Arrays.stream(metaDataDBList).filter(c -> gitlabFile.getNumber().equals(c.getString("number"))).findFirst().orElse(null);

                            if (metaDynamic != null) {
                                String versionDateTime = MetaDataOperationUtil.getDateTimeByVersion(metaDynamic.getLong("version"));
                                vs.set("dbmodifydatauser", versionDateTime, i);
                                vs.set("dbmetaid", metaDynamic.getString("id"), i);

                                dbId = metaDynamic.getString("id");
                                dbVersion = metaDynamic.getLong("version");
                            }
                        }
                        break;
                    case BUR:
                        // 处理余额更新
                        if (metaDataDBList != null) {
                            DynamicObject metaDynamic = Arrays.stream(metaDataDBList).filter(c -> gitlabFile.getNumber().equals(c.getString("number"))).findFirst().orElse(null);
                            if (metaDynamic != null) {
                                // Balance rules show the raw modify time and keep dbVersion at 0.
                                // BUR rows are not compared below, so they always get status "0".
                                vs.set("dbmodifydatauser", metaDynamic.getDate("modifytime"), i);
                                vs.set("dbmetaid", metaDynamic.getString("id"), i);

                                dbId = metaDynamic.getString("id");
                            }
                        }
                        break;
                    case CR:
                        if (crDataInfoList != null) {
                            CrDataInfo crMatch = Arrays.stream(crDataInfoList).filter(c -> gitlabFile.getNumber().equals(c.getNumber())).findFirst().orElse(null);
                            if (crMatch != null) {
                                String versionDateTime = MetaDataOperationUtil.getDateTimeByVersion(crMatch.getVersion());
                                vs.set("dbmodifydatauser", versionDateTime, i);
                                vs.set("dbmetaid", crMatch.getId(), i);

                                dbId = crMatch.getId();
                                dbVersion = crMatch.getVersion();
                            }
                        }
                        break;
                    case APP:
                        if (appDbInfo != null) {
                            // A blank modify date falls back to the create date. Milliseconds are
                            // stripped before the date is shown with the modifier name in
                            // brackets, and the trimmed text is converted back to a time stamp for
                            // comparison.
                            String modifyDate = appDbInfo.getString("modifydate");
                            if (StringUtils.isBlank(modifyDate)) {
                                modifyDate = appDbInfo.getString("createdate");
                            }

                            modifyDate = MetaDataOperationUtil.removeMilliseconds(modifyDate);

                            vs.set("dbmodifydatauser", modifyDate + "(" + appDbInfo.getString("modifier.name") + ")", i);
                            vs.set("dbmetaid", appDbInfo.getString("id"), i);

                            dbId = appDbInfo.getString("id");
                            dbVersion = MetaDataOperationUtil.getTimeStampByDatetime(modifyDate);
                        }
                        break;
                    case CLOUD:
                        if (cloudDbInfo != null) {
                            // Same fallback, trimming and conversion as in the APP case, applied
                            // to the cloud row.
                            String modifyDate = cloudDbInfo.getString("modifydate");
                            if (StringUtils.isBlank(modifyDate)) {
                                modifyDate = cloudDbInfo.getString("createdate");
                            }

                            modifyDate = MetaDataOperationUtil.removeMilliseconds(modifyDate);
                            vs.set("dbmodifydatauser", modifyDate + "(" + cloudDbInfo.getString("modifier.name") + ")", i);
                            vs.set("dbmetaid", cloudDbInfo.getString("id"), i);

                            dbId = cloudDbInfo.getString("id");
                            dbVersion = MetaDataOperationUtil.getTimeStampByDatetime(modifyDate);
                        }
                        break;
                }

                // 签出状态标注
                String resultCheck = "0";

                // 判断是否被管理员签出
                if (MetaTypeEnum.METADATA == gitlabFile.getMetaType() && checkOutObjectList.stream().anyMatch(c -> c.getNumber().equals(gitlabFile.getNumber()))) {
                    // A checkout takes precedence over any comparison. A METADATA row whose number
                    // appears in the checkout list, already narrowed to this cloud and app, gets
                    // "3" whatever its versions; the checkout's type is not compared here.
                    resultCheck = "3";
                } else if (gitlabFile.getMetaType() == MetaTypeEnum.METADATA || gitlabFile.getMetaType() == MetaTypeEnum.APP || gitlabFile.getMetaType() == MetaTypeEnum.CLOUD) {
                    // Only METADATA, APP and CLOUD rows are compared. The returned code is the
                    // status that setLineColor colors and that cellClick and beforeDoOperation
                    // test.
                    resultCheck = MetaDataOperationUtil.checkGitLabInfoStatus(dbId, gitId, dbVersion, gitVersion);
                }

                vs.set("checkresult", resultCheck, i);
            }
            // All rows are created in one batch and then colored, since setLineColor reads the
            // rows just created.
            model.batchCreateNewEntryRow("entryentity", vs);
            setLineColor();
        } catch (Exception ex) {
            // A failure before the batch call adds no rows, so the grid, which the caller has
            // already cleared, stays empty.
            logger.error("addEntity", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("加载数据失败：%s。",
                    "WarehousemanagePlugin_43", "dcs-dcsplat-formplugin", ex.getMessage()));
        }
    }

    /**
     * 设置行色值
     */
    private void setLineColor() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        // i counts rows in grid order, which matches the zero-based indexes the style builder
        // expects.
        int i = 0;
        List<Integer> errorDbLineList = new ArrayList<>();
        List<Integer> warnDbLineList = new ArrayList<>();
        List<Integer> saveDbLineList = new ArrayList<>();
        List<Integer> checkDbLineList = new ArrayList<>();

        for (DynamicObject entry : entrys) {
            String checkresult = entry.getString("checkresult");
            if ("1".equals(checkresult)) {// 团队冲突
                errorDbLineList.add(i);
            } else if ("3".equals(checkresult)) {
                checkDbLineList.add(i);
            } else if ("2".equals(checkresult)) {
                warnDbLineList.add(i);
            } else if ("4".equals(checkresult)) {
                saveDbLineList.add(i);
            }

            i++;
        }

        // Status colors: "1" gets a pink background and red text, "2" red text, "4" orange text
        // and "3" blue text. "0" and any other code keep the default look. Each non-empty group
        // gets one style call.
        if (errorDbLineList.size() != 0) {
            changeEntityColor("#ffdbe0", "#fb2323", errorDbLineList);
        }

        if (warnDbLineList.size() != 0) {
            // 分支差异
            changeEntityColor(null, "#fb2323", warnDbLineList);
        }

        if (saveDbLineList.size() != 0) {
            // 已拉取，等待发布
            changeEntityColor(null, "#FF991C", saveDbLineList);
        }

        if (checkDbLineList.size() != 0) {
            // 签出
            changeEntityColor(null, "#276FF5", checkDbLineList);
        }
    }

    /**
     * 修改色值
     *
     * @param backColor 背景色
     * @param foreColor 前景色
     * @param rowList   rowList
     */
    private void changeEntityColor(String backColor, String foreColor, List<Integer> rowList) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        // Rows are zero-based grid indexes. A null color leaves that part unset; for example, a
        // null backColor changes only the text color.
        rowStyleBuilder.setRows(rowList.stream().mapToInt(Integer::intValue).toArray());
        if (backColor != null) {
            rowStyleBuilder.setBackColor(backColor);
        }

        if (foreColor != null) {
            rowStyleBuilder.setForeColor(foreColor);
        }

        // The style is built and then sent to the entry grid through the client view proxy.
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        rowStyleBuilder.invokeControlMethod(proxy, "entryentity");
    }


    /**
     * 加载目录信息
     *
     * @param cloudList cloudList
     */
    private void loadTreeInfo(@NotNull List<CloudGitInfo> cloudList, boolean firstInit) {
        boolean isFilter = false;
        // Without a filterVersion parameter, the show-all checkbox is hidden and every cloud and
        // app is listed. With one, filtering applies unless the checkbox is ticked.
        String dataVersion = (String) this.getView().getFormShowParameter().getCustomParam("filterVersion");
        FilterCloudApp filterCloudApp = new FilterCloudApp();
        if (StringUtils.isNotBlank(dataVersion)) {
            isFilter = !((Boolean) this.getModel().getValue("showalltree"));
            if (isFilter) {
                this.getView().setVisible(true, "showalltree");
                filterCloudApp = SerializationUtils.fromJsonString(dataVersion, FilterCloudApp.class);
            }
        } else {
            this.getView().setVisible(false, "showalltree");
        }

        TreeView treeView = this.getView().getControl("metatreeview");
        // The tree is rebuilt from scratch on every load.
        treeView.deleteAllNodes();

        String firstAppNodeId = null;

        SecureRandom sr = new SecureRandom();
        for (CloudGitInfo cloudGitInfo : cloudList) {
            if (cloudGitInfo != null && cloudGitInfo.getName() != null) {
                // Under a filter, only the cloud whose number equals the filter's cloud number is
                // shown, and it is opened and expanded.
                if (isFilter && !cloudGitInfo.getCloudNumber().equals(filterCloudApp.getCloudNumber())) {
                    continue;
                }

                // A cloud node id is the number followed by a random double, for example "C1" and
                // 0.42 give "C10.42". Such ids contain no '=', so treeNodeClick's parsing ignores
                // them.
                String cloudNodeId = cloudGitInfo.getNumber() + sr.nextDouble();
                final TreeNode cloudNode = new TreeNode(null, cloudNodeId,
                        cloudGitInfo.getName() + "(" + cloudGitInfo.getCloudNumber() + ")");
                treeView.addNode(cloudNode);
                if (isFilter) {
                    // 默认展开云
                    cloudNode.setIsOpened(true);
                    cloudNode.setExpend(true);
                }

                for (AppGitInfo appGitInfo : cloudGitInfo.getAppInfoList()) {
                    // Apps outside the filter's list are skipped, as are apps without a name. A
                    // filter with a null app list keeps every app of its cloud.
                    if ((isFilter && filterCloudApp.getAppNumber() != null && !filterCloudApp.getAppNumber().contains(appGitInfo.getAppNumber()))
                            || appGitInfo == null || appGitInfo.getName() == null) {
                        continue;
                    }

                    // The app id "cloud=app" is what treeNodeClick splits. Child ids append
                    // "=sql", "=meta", "=ksc", "=bur" or "=cr", the types it dispatches on.
                    String appNodeId = cloudGitInfo.getCloudNumber() + "=" + appGitInfo.getNumber();
                    final TreeNode appNode = new TreeNode(cloudNodeId, appNodeId,
                            appGitInfo.getName() + "(" + appGitInfo.getAppNumber() + ")");
                    cloudNode.addChild(appNode);
                    appNode.setChildren(new ArrayList<>());


                    final TreeNode sqlNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" +
                            appGitInfo.getAppNumber() + "=" + "sql",
                            ResManager.loadKDString("SQL脚本", "WarehousemanagePlugin_34", "dcs-dcsplat-formplugin"));

                    final TreeNode metaNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" +
                            appGitInfo.getAppNumber() + "=" + "meta",
                            ResManager.loadKDString("元数据信息", "WarehousemanagePlugin_49", "dcs-dcsplat-formplugin", new Object[0]));

                    final TreeNode kscNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" +
                            appGitInfo.getAppNumber() + "=" + "ksc",
                            ResManager.loadKDString("KSC脚本", "WarehousemanagePlugin_51", "dcs-dcsplat-formplugin", new Object[0]));

                    final TreeNode burNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" +
                            appGitInfo.getAppNumber() + "=" + "bur",
                            ResManager.loadKDString("余额更新规则", "WarehousemanagePlugin_60", "dcs-dcsplat-formplugin", new Object[0]));

                    final TreeNode crNode = new TreeNode(appNodeId, cloudGitInfo.getCloudNumber() + "=" +
                            appGitInfo.getAppNumber() + "=" + "cr",
                            ResManager.loadKDString("单据转换", "WarehousemanagePlugin_65", "dcs-dcsplat-formplugin", new Object[0]));

                    // 默认选择应用下第一个元数据节点
                    if (firstInit && isFilter && firstAppNodeId == null) {
                        // Only on first load with a filter, and only for the first app kept, is
                        // the metadata node checked and focused and the app node expanded.
                        firstAppNodeId = appNodeId;
                        treeView.checkNode(metaNode);
                        appNode.setExpend(true);
                        appNode.setIsOpened(true);
                        treeView.focusNode(metaNode);
                    }

                    // Children are added in a fixed order: metadata, SQL, KSC, balance rules,
                    // conversions.
                    appNode.addChild(metaNode);

                    appNode.addChild(sqlNode);
                    appNode.addChild(kscNode);
                    appNode.addChild(burNode);
                    appNode.addChild(crNode);
                }
            }
        }
        // The listener is attached again before the programmatic click, so treeNodeClick fills the
        // grid for that app's metadata node; for example, app id "C1=A1" and node "C1=A1=meta".
        if (firstInit && isFilter) {
            TreeView metaTreeView = this.getView().getControl("metatreeview");
            metaTreeView.addTreeNodeClickListener(this);
            treeView.treeNodeClick(firstAppNodeId, firstAppNodeId + "=" + "meta");
        }
    }

    /**
     * 初始化项目信息及校验数据
     *
     * @param firstInit firstInit
     */
    private void initProjectAndCheckData(boolean firstInit) throws DcsplatException {
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);

        // An empty related project list throws, and initData catches the exception and shows its
        // message.
        if (projectInfoList == null || projectInfoList.size() == 0) {
            throw new DcsplatException(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。",
                    "WarehousemanagePlugin_63", "dcs-dcsplat-formplugin", new Object[0]));
        }

        // The project combo is rebuilt on every load from the related projects, with each item's
        // value being the project number.
        ComboEdit comboEdit = this.getControl("projectinfo");
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (RelatedProjectInfo projectInfo : projectInfoList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(projectInfo.getProjectName()));
            comboItem.setValue(projectInfo.getProjectNumber());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);

        // Preselection happens only on first load. The "projectNumber" parameter wins. Otherwise
        // the filter picks a project by its cloud and first app or, when no apps are listed, the
        // first project tied to the cloud.
        if (firstInit) {
            // 初始化项目
            String projectNumber = (String) this.getView().getFormShowParameter().getCustomParam("projectNumber");

            // 仓库管理 指定项目编码，默认选择项目编码并且初始化
            RelatedProjectInfo projectInfo = MetaDataOperationUtil.getProjectByProjectNumber(projectInfoList,
                    projectNumber);

            if (projectInfo != null) {
                this.getModel().setValue(KEY_PROJECT_INFO, projectInfo.getProjectNumber());
            } else {
                String dataVersion = (String) this.getView().getFormShowParameter().getCustomParam(
                        KEY_FILTER_VERSION);
                if (dataVersion != null && dataVersion.length() > 0) {
                    FilterCloudApp filterCloudApp = SerializationUtils.fromJsonString(dataVersion
                            , FilterCloudApp.class);

                    if (filterCloudApp.getAppNumber() != null && filterCloudApp.getAppNumber().size() != 0) {
                        RelatedProjectInfo projectListApp = MetaDataOperationUtil.getProjectByControlScope(projectInfoList, filterCloudApp.getCloudNumber(), filterCloudApp.getAppNumber().get(0));
                        if (projectListApp != null) {
                            this.getModel().setValue(KEY_PROJECT_INFO, projectListApp.getProjectNumber());
                        }
                    } else {
                        List<RelatedProjectInfo> projectListCloud = MetaDataOperationUtil.getProjectByCloudProject(projectInfoList, filterCloudApp.getCloudNumber());
                        if (projectListCloud != null) {
                            this.getModel().setValue(KEY_PROJECT_INFO, projectListCloud.get(0).getProjectNumber());
                        }
                    }
                }
            }
        }

        // The checkout list for the selected project is cached as "CheckOutObject" for
        // treeNodeClick.
        String projectNumber = (String) this.getModel().getValue(KEY_PROJECT_INFO);
        final List<CheckOutObject> checkOutObjectList = WarehouseUtil.getCheckOutObjectList(projectNumber);
        this.getView().getPageCache().put("CheckOutObject", SerializationUtils.toJsonString(checkOutObjectList));
    }

    /**
     * 初始化GIT信息
     *
     * @throws GitAPIException GitAPIException
     */
    private void initGitCombo() throws GitAPIException {
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);

        // The GitLab account name is shown, and its credentials are used to list the remote
        // branches. The cached login must be present here.
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        this.getModel().setValue("gitaccount", gitLabLoginInfo.getUser());

        String projectNumber = (String) this.getModel().getValue(KEY_PROJECT_INFO);
        RelatedProjectInfo projectInfo = projectInfoList.stream().filter(c -> c.getProjectNumber().equals(projectNumber)).findFirst().orElse(null);

        // With no matching project, the branch combo is left untouched.
        if (projectInfo != null) {
            final List<String> branchList = MetaPushGitOperationUtil.getBranches(projectInfo.getWarehouseUrl(),
                    gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd());

            ComboEdit comboEdit = this.getControl("gitlabbranch");
            List<ComboItem> comboItems = new ArrayList<>(10);
            for (String branchName : branchList) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(branchName));
                comboItem.setValue(branchName);
                comboItems.add(comboItem);
            }

            comboEdit.setComboItems(comboItems);
            // The project's saved branch is selected if it still exists remotely; otherwise "main"
            // is set and a tip is shown.
            String currentBranch = MetaDataOperationUtil.getBranchByProjectNumber(projectNumber);
            if (branchList.contains(currentBranch)) {
                this.getModel().setValue("gitlabbranch", currentBranch);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前默认分支已被删除，已切换为main分支。", "WarehousemanagePlugin_55",
                                "dcs-dcsplat-formplugin"));
                this.getModel().setValue("gitlabbranch", "main");
            }

            // 若只有一个分支，默认不显示
            if (branchList.size() <= 1) {
                // For example, a repository whose only branch is "main" hides the combo.
                this.getView().setVisible(false, "gitlabbranch");
            }
        }
    }

    /**
     * git拉取
     *
     * @return 拉取成功返回true
     */
    private boolean gitOperation(String branchName) {
        // Branch and project are read from the model. pullGit returns null on success or an error
        // text, which is shown before this method returns false.
        String gitBranchName = (String) this.getModel().getValue("gitlabbranch");
        String projectNumber = (String) this.getModel().getValue("projectinfo");
        String result = MetaDataOperationUtil.pullGit(gitBranchName, projectNumber);

        if (result != null) {
            this.getView().showErrorNotification(result);
            return false;
        }
        return true;
    }

    /**
     * 通过应用编码获取应用信息
     *
     * @param appNumber appNumber
     * @return 应用信息
     */
    private DynamicObject getAppInfosByNumber(String appNumber) {
        // Loads the app row by number from bos_devportal_bizapp with the fields addEntity shows
        // for APP rows.
        String selectFields = "id,createdate,modifydate,modifier.name";
        QFilter qFilter = new QFilter("number", "=", appNumber);
        return BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", selectFields, new QFilter[]{qFilter});
    }

    /**
     * 通过云编码获取云信息
     *
     * @param cloudNumber cloudNumber
     * @return 云信息
     */
    private DynamicObject getCloudInfosByNumber(String cloudNumber) {
        String selectFields = "id,createdate,modifydate,modifier.name";
        QFilter qFilter = new QFilter("number", "=", cloudNumber);
        return BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud",
                selectFields, new QFilter[]{qFilter});
    }

    /**
     * 通过元数据编码集合获取元数据信息
     *
     * @param numbers numbers
     * @return 元数据信息数组
     */
    private DynamicObject[] getMetaDataTimeByNumbers(List<String> numbers) {
        // A null or empty list returns an empty array without a query; otherwise one IN query on
        // bos_formmeta by number is run.
        if (numbers != null && !numbers.isEmpty()) {
            QFilter qFilter = new QFilter("number", "in", numbers);
            return BusinessDataServiceHelper.load("bos_formmeta", "number,version", new QFilter[]{qFilter});
        } else {
            return new DynamicObject[0];
        }
    }

    /**
     * 通过应用ID获取元数据信息
     *
     * @param appId appId
     * @return 元数据信息数组
     */
    private DynamicObject[] getMetaDataTimeByAppNumber(String appId) {
        // Loads number and version from bos_formmeta for every form of one app id.
        QFilter qFilter = new QFilter("bizappid", "=", appId);
        return BusinessDataServiceHelper.load("bos_formmeta", "number,version", new QFilter[]{qFilter});
    }

    /**
     * 通过应用ID获取余额更新规则信息
     *
     * @param appId appId
     * @return 余额更新规则信息数组
     */
    private DynamicObject[] getBurTimeByAppNumber(String appId) {
        // Balance rules are found by app id, giving the number and modify time used for BUR rows.
        QFilter qFilter = new QFilter("bizappid", "=", appId);
        return BusinessDataServiceHelper.load("bal_balanceupdaterule", "number,modifytime", new QFilter[]{qFilter});
    }

    /**
     * 通过单据转换编码集合获取单据转换规则信息
     *
     * @param numbers numbers
     * @return 单据转换规则信息数组
     */
    private CrDataInfo[] getCrTimeByNumbers(List<String> numbers) {
        // Null or empty input returns an empty array without touching the database.
        if (numbers == null || numbers.isEmpty()) {
            return new CrDataInfo[0];
        }

        // 从number中提取ID（FId在number末尾）
        List<String> ids = numbers.stream()
                .map(n -> {
                    // The id is the text after the last underscore, so "S_T_123" gives "123". A
                    // number without an underscore is used whole.
                    int lastIdx = n.lastIndexOf('_');
                    return lastIdx >= 0 ? n.substring(lastIdx + 1) : n;
                })
                .collect(Collectors.toList());

        // 构造IN查询参数占位符
        String placeholders = ids.stream()
                .map(n -> "?")
                .collect(Collectors.joining(","));

        // There is one "?" per id, so three ids give "?,?,?", and the ids are bound as parameters
        // on the metadata route.
        String sql = "SELECT FId, FSourceEntityNumber, FTargetEntityNumber, FVersion as fversion " +
                "FROM T_BOTP_ConvertRule " +
                "WHERE FId IN (" + placeholders + ")";

        List<CrDataInfo> result = DB.query(DBRoute.meta, sql, ids.toArray(), resultSet -> {
            List<CrDataInfo> list = new ArrayList<>(2);
            while (resultSet.next()) {
                CrDataInfo info = new CrDataInfo();
                String fid = resultSet.getString("FId");
                String sourceEntity = resultSet.getString("FSourceEntityNumber");
                String targetEntity = resultSet.getString("FTargetEntityNumber");

                info.setId(fid);
                // The number is rebuilt as source_target_id so addEntity can match it to the Git
                // file number; source "S", target "T" and id "123" give "S_T_123".
                info.setNumber(sourceEntity + '_' + targetEntity + '_' + fid);
                info.setVersion(resultSet.getLong("fversion"));
                list.add(info);
            }
            return list;
        });

        // Ids with no matching rule produce no element, so the array can be shorter than the input
        // list.
        return result.toArray(new CrDataInfo[0]);
    }
}
