/*
 * Shows the commit history of one metadata file in a local clone of a GitLab project branch. From
 * there the user can compare a past version with the current file or confirm a rollback to it. The
 * opening form passes the file as JSON in "metaFile", plus "projectNumber", "branchname" and
 * "fileGitPath". beforeBindData pulls the branch under a distributed lock, turns the file's
 * commits into grid rows and stores their ids in the page cache. The "compare" operation pulls
 * again, checks the chosen id against that cache and opens the metadata diff form; the OK button
 * asks for confirmation, and confirmCallBack returns the selected row to the parent.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.model.gitfile.GitlabFile;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;

import org.eclipse.jgit.revwalk.RevCommit;

public class MetadatahistoryPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(MetadatahistoryPlugin.class);

    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Page-cache key for the JSON list of commit ids loaded in beforeBindData; compare stops for
     * any id not in that list.
     */
    private static final String KEY_COMMITLIST = "commitList";

    private static final String KEY_REVERT = "btnok";

    /**
     * Callback id that ties the rollback confirm box to the matching case in confirmCallBack.
     */
    private static final String KEY_SUCCESSREVERT_CLOSE = "successrevertclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { KEY_REVERT });
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String itemKey = ((Control) evt.getSource()).getKey();

        if (StringUtils.isEmpty(itemKey)) {
            return;
        }

        switch (itemKey) {
            case KEY_REVERT:
                // A negative index means no grid row is selected, so no confirmation is shown.
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
                if (index < 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u56de\u6eda\u7684\u8bb0\u5f55\u3002", "MetadatahistoryPlugin_2", "dcs-dcsplat-formplugin"));
                    return;
                }
                // The listener sends the Yes/No answer back to this plugin's confirmCallBack under
                // KEY_SUCCESSREVERT_CLOSE.
                ConfirmCallBackListener confirmCallBackListenerRevert = new ConfirmCallBackListener(
                        KEY_SUCCESSREVERT_CLOSE, this);

                // The file is parsed here only to put its name into the confirmation text.
                GitlabFile gitlabFile
                        = SerializationUtils.fromJsonString(
                                getView().getFormShowParameter().getCustomParam("metaFile").toString(),
                                GitlabFile.class);
                this.getView().showConfirm(String.format(
                        ResManager.loadKDString("\u786e\u8ba4\u5c06\u4ed3\u5e93\u548c\u5f53\u524d\u6570\u636e\u4e2d\u5fc3\u7684\u201c%s\u201d\u90fd\u56de\u6eda\u5230\u6b64\u7248\u672c\uff1f", "MetadatahistoryPlugin_3",
                                "dcs-dcsplat-formplugin"),
                        gitlabFile.getName()), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListenerRevert);
                break;
        }

    }

    /**
     * 数据加载
     *
     * @param e
     */
    @Override
    @SuppressWarnings("unchecked")
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            GitlabFile gitlabFile
                    = SerializationUtils.fromJsonString(getView().getFormShowParameter()
                            .getCustomParam("metaFile").toString(), GitlabFile.class);
            String projectNumber = (String) getView().getFormShowParameter().getCustomParam("projectNumber");
            String branchName = (String) getView().getFormShowParameter().getCustomParam("branchname");

            // 拉取最新的gitlab仓库后读取元数据的提交历史
            if (!pullGit(branchName, projectNumber)) {
                return;
            }
            // History is read for the file's relative name inside the project's local working
            // copy, after validateRelativePath has been given that pair; anything it throws lands
            // in the catch below.
            String projectGitPath = MetaOperationUtil.getProjectGitPath(projectNumber, branchName);
            String relativeFileName = gitlabFile.getRelativeFileName();
            MetaOperationUtil.validateRelativePath(projectGitPath, relativeFileName);
            Iterable<RevCommit> revCommitList = MetaPushGitOperationUtil.getCommitHistory(projectGitPath, relativeFileName);

            // Each non-null commit becomes one row. Number and name repeat the file's own values
            // on every row, and commitid holds the commit's hash name used later by compare and
            // rollback.
            if (revCommitList != null) {
                List<String> commitCache = new ArrayList<>(1);
                for (RevCommit revCommit : revCommitList) {
                    if (revCommit == null) {
                        continue;
                    }
                    int index = getModel().createNewEntryRow(KEY_ENTRYENTITY);
                    getModel().setValue("number", gitlabFile.getNumber(), index);
                    getModel().setValue("name", gitlabFile.getName(), index);
                    getModel().setValue("committext", revCommit.getFullMessage(), index);
                    // Git gives commit time in seconds as an int; multiplying by 1000L widens to
                    // long first, since for example 1,700,000,000 × 1000 would overflow int (max
                    // 2,147,483,647).
                    getModel().setValue("committime",
                            MetaDataOperationUtil.getDateTimeByVersion(revCommit.getCommitTime() * 1000L),
                            index);
                    getModel().setValue("account", revCommit.getAuthorIdent().getName(), index);
                    getModel().setValue("commitid", revCommit.getName(), index);
                    commitCache.add(revCommit.getName());
                }
                // The page cache outlasts this request, so compare can read back exactly the ids
                // shown in the grid.
                getView().getPageCache().put(KEY_COMMITLIST, SerializationUtils.toJsonString(commitCache));
            }
        } catch (Exception ex) {
            logger.error("beforeBindData", ex);
            getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("\u83b7\u53d6\u5143\u6570\u636e\u5386\u53f2\u5931\u8d25\uff1a%s\u3002", "MetadatahistoryPlugin_0", "dcs-dcsplat-formplugin"),
                            ex.getMessage()));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // Defaults to an empty string so the switch never sees null, and operations that are not
        // Donothing match no case.
        String operate = "";
        if (source instanceof Donothing) {
            operate = ((Donothing) source).getOperateKey();
        }
        String projectNumber = (String) getView().getFormShowParameter().getCustomParam("projectNumber");
        String branchName = (String) getView().getFormShowParameter().getCustomParam("branchname");
        String pathFile = (String) getView().getFormShowParameter().getCustomParam("fileGitPath");
        // The selected row is looked up before the operation key is checked, so when no row entity
        // is found the method returns without handling any operation.
        int index = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
        DynamicObject selectedData = getModel().getEntryRowEntity(KEY_ENTRYENTITY, index);
        if (selectedData == null) {
            return;
        }
        GitlabFile gitlabFile
                = SerializationUtils.fromJsonString(
                        getView().getFormShowParameter().getCustomParam("metaFile").toString(),
                        GitlabFile.class);
        String commitIdChoose = (String) selectedData.get("commitid");
        switch (operate) {
            case "compare":
                try {
                    // The branch is pulled again so the current side of the diff reflects the
                    // latest pulled state rather than what was there when the page loaded.
                    if (!pullGit(branchName, projectNumber)) {
                        return;
                    }

                    List<String> revCommitList
                            = SerializationUtils.fromJsonStringToList(getView().getPageCache().get(KEY_COMMITLIST),
                                    String.class);
                    if (revCommitList == null || revCommitList.size() == 0) {
                        return;
                    }
                    // The selected id must be one of those cached when the grid was filled;
                    // otherwise compare stops without a message.
                    String commitId = revCommitList.stream().filter(commitIdChoose::equals).findFirst().orElse(null);
                    if (commitId == null) {
                        return;
                    }
                    String projectGitPath = MetaOperationUtil.getProjectGitPath(projectNumber, branchName);
                    // Unlike beforeBindData, which used the file's relative name, compare reads
                    // both versions through the "fileGitPath" parameter.
                    MetaOperationUtil.validateRelativePath(projectGitPath, pathFile);

                    String contentHistory
                            = MetaPushGitOperationUtil.getcontentByCommitId(projectGitPath, pathFile, commitId);
                    // Blank content at that commit is reported as the metadata having been deleted
                    // in that version, and no diff is opened.
                    if (contentHistory == null || kd.bos.util.StringUtils.isBlank(contentHistory)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("\u672c\u6761\u5386\u53f2\u4e2d\u5f53\u524d\u5143\u6570\u636e\u88ab\u5220\u9664\uff0c\u65e0\u6cd5\u6bd4\u8f83\u5143\u6570\u636e\u5dee\u5f02\u3002", "MetadatahistoryPlugin_4",
                                        "dcs-dcsplat-formplugin"));
                        return;
                    }
                    // The current side is read from the working-copy file after the pull, not from
                    // any commit.
                    File file = MetaOperationUtil.resolveSafeFile(projectGitPath, pathFile);
                    String currentContent = MetaOperationUtil.getContent(file);
                    String number = gitlabFile.getNumber();

                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("bos_devp_metadatadiff");
                    // baseDym holds the historical content and lastDym the current file, labelled
                    // "history" and "current".
                    fsp.setCustomParam("baseDym", contentHistory);
                    fsp.setCustomParam("lastDym", currentContent);
                    fsp.setCustomParam("isNotShowTree", "false");
                    // The diff form gets the number with a ".dym" suffix, so "abc" becomes
                    // "abc.dym".
                    fsp.setCustomParam("number", number + ".dym");
                    fsp.setCustomParam("metaType", "page");
                    fsp.setCustomParam("oldCommitId", "history");
                    fsp.setCustomParam("newCommitId", "current");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);

                } catch (Exception ex) {
                    logger.error("compare", ex);
                    getView()
                            .showErrorNotification(
                                    String.format(
                                            ResManager.loadKDString("\u67e5\u770b\u6bd4\u8f83\u5931\u8d25\uff1a%s\u3002", "MetadatahistoryPlugin_1",
                                                    "dcs-dcsplat-formplugin"),
                                            ex.getMessage()));
                }

                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {

            // 确认回滚后将所选记录返回父页面
            case KEY_SUCCESSREVERT_CLOSE:
                // Any answer other than Yes leaves the dialog open and returns nothing.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    int index = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
                    DynamicObject selectedData = getModel().getEntryRowEntity(KEY_ENTRYENTITY, index);
                    // The whole selected row entity, including its commitid, is handed to the
                    // parent.
                    getView().returnDataToParent(selectedData);
                    getView().close();
                }

                break;
        }
    }

    /**
     * Returns false when the project is missing from the user's linked projects or when the pull
     * throws. Exceptions from filterPartInProject are raised before the try and so reach the
     * caller.
     */
    private boolean pullGit(String branchName, String projectNumber) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();

        List<RelatedProjectInfo> projectInfoList = filterPartInProject(false);
        RelatedProjectInfo projectInfo = projectInfoList.stream()
                .filter(c -> c.getProjectNumber().equals(projectNumber))
                .findFirst()
                .orElse(null);
        if (projectInfo == null) {
            logger.error("initData", "project cannot find");
            getView().showErrorNotification(
                    ResManager.loadKDString("\u52a0\u8f7d\u6570\u636e\u5931\u8d25\uff0c\u672a\u627e\u5230\u5173\u8054\u9879\u76ee\u3002", "MetadatahistoryPlugin_5", "dcs-dcsplat-formplugin"));
            return false;
        }
        try {
            // 获取锁后拉取项目仓库
            try (DLock lock = DLock.create("DCS-metapushDLock")) {
                lock.fastMode();
                // tryLock does not wait; when another holder has the lock, only a tip is shown and
                // no pull takes place.
                if (lock.tryLock()) {
                    // The pull uses the user and password from the cached GitLab login info.
                    MetaOperationUtil.pullGitByProject(projectNumber, branchName, projectInfo.getWarehouseUrl(), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd());
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u5176\u4ed6\u7528\u6237\u6b63\u5728\u64cd\u4f5cGitLab\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "MetadatahistoryPlugin_6", "dcs-dcsplat-formplugin"));
                }
            }
        } catch (Exception ex) {
            logger.error("initData", ex);
            getView()
                    .showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("\u521d\u59cb\u5316\u6570\u636e\u5f02\u5e38\uff1a%s\u3002", "MetadatahistoryPlugin_7",
                                            "dcs-dcsplat-formplugin"),
                                    ex.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * fromDCS is passed straight to getProjectInfoList; the returned list keeps only projects
     * where the logged-in GitLab user is a member with check status "1".
     */
    private List<RelatedProjectInfo> filterPartInProject(boolean fromDCS) {
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(fromDCS);

        // A null or empty project list throws a localized error instead of returning an empty
        // list.
        if (projectInfoList == null || projectInfoList.size() == 0) {
            throw new RuntimeException(ResManager.loadKDString("\u5f53\u524d\u9879\u76ee\u5df2\u89e3\u9664\u5173\u8054\uff0c\u65e0\u6cd5\u64cd\u4f5c\uff0c\u8bf7\u9000\u51fa\u5f53\u524d\u754c\u9762\u91cd\u65b0\u8fdb\u5165",
                    "MetadatahistoryPlugin_8", "dcs-dcsplat-formplugin"));
        }

        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();

        // A project stays when any member's email equals the cached GitLab user ignoring case and
        // that member's check status is "1". A member whose email differs only in letter case and
        // has status "1" counts; one with any other status does not.
        projectInfoList = projectInfoList
                .stream()
                .filter(c -> c.getMemberInfoList()
                        .stream()
                        .anyMatch(u -> u.getMemberEMail().equalsIgnoreCase(gitLabLoginInfo.getUser())
                                && "1".equals(u.getUserCheckStatus())))
                .collect(Collectors.toList());
        return projectInfoList;
    }

}
