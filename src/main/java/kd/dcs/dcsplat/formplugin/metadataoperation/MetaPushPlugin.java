/*
 * Lets a signed-in GitLab user pick changed metadata from a tree, compare each pick with the local
 * clone of the linked project repository, commit and push the passing rows, then start a partial
 * build and push the built patch onward. The flow is event-driven. Bind time fills the user,
 * branch and tree controls. Tree picks become grid rows through addEntity. Pushing runs through
 * the push-info, push-result and part-build modals, whose close callbacks are dispatched in
 * closedCallBack. A hidden countdown polls the build state, and the patch-push button then leads
 * through the patch and environment modals. The steps share state through the page cache: the
 * serialized tree, the user list, the filter values, the per-cloud repository version, the files
 * pushed per project, and the chosen build and project ids.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.ClientActions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignCloudMeta;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.dcs.dcsplat.business.function.InitializationData;
import kd.dcs.dcsplat.common.model.CrDataInfo;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.InitCheckInfo;
import kd.dcs.dcsplat.common.model.MetaDataFileInfo;
import kd.dcs.dcsplat.common.model.MetaType;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.request.PartBuildVersionParam;
import kd.dcs.dcsplat.common.request.PushLadder;
import kd.dcs.dcsplat.common.request.PushMetaDataRequest;
import kd.dcs.dcsplat.common.request.RelateProject;
import kd.dcs.dcsplat.common.response.CheckOutObject;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaPushGitFileHelper;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaPushQueryHelper;
import kd.dcs.dcsplat.common.utils.MetaPushTreeHelper;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 元数据推送插件
 *
 */
public class MetaPushPlugin extends AbstractFormPlugin implements CountDownListener, CellClickListener, TreeNodeCheckListener {

  /**
   * One logger shared by every instance. Failures are written here with their stack trace, while
   * the user usually sees only a short notification.
   */
  private static Log logger = LogFactory.getLog(MetaPushPlugin.class);

  /**
   * Runs before the form is bound. All toolbar and label keys go to beforeClick. Grid cell clicks
   * go to cellClick, tree checks go to treeNodeCheck, and countdown expiry goes to onCountDownEnd.
   */
  @Override
  public void registerListener(EventObject e) {
    CountDown countdown = this.getView().getControl("countdownap");
    countdown.addCountDownListener(this);
    // The countdown is used only as a timer. It stays hidden, and setting its duration in
    // startCheckBuildFinish or onCountDownEnd is what drives the build polling.
    this.getView().setVisible(false, "countdownap");
    super.registerListener(e);
    this.addClickListeners(new String[]{"btnadd", "btnremove", "btnallremove", "refreshdata", "labelap", "btnrefresh", "labelap1", "btnpush", "btnpushloading","btnpushladder", "cleargitlabpath", "entryentity","btnuploadsql"});
    // 注册表格点击事件
    EntryGrid entryGrid = this.getView().getControl("entryentity");
    entryGrid.addCellClickListener(this);
    // 注册树点击事件
    TreeView treeView = this.getView().getControl("metatreeview");
    treeView.addTreeNodeCheckListener(this);
  }

  /**
   * Turns a check-result cell into a help link. Values "1" and "2" open the "idDiscord" URL and
   * "3" opens the "qingExtUrl" URL, both from the "dcs" app cache. Any other value, or a missing
   * or empty URL, does nothing.
   */
  @Override
  public void cellClick(CellClickEvent event) {
    if ("checkresult".equals(event.getFieldKey())) {
      Object rowData = this.getModel().getValue("checkresult", event.getRow());
      if (rowData != null) {
        String checkResult = rowData.toString();
        IAppCache cache = AppCache.get("dcs");
        String url = null;
        switch (checkResult) {
          case "1":
          case "2":
            url = cache.get("idDiscord", String.class);
            break;
          case "3":
            url = cache.get("qingExtUrl", String.class);
            break;
          default: break;
        }
        if (url != null && !"".equals(url)) {
          this.getView().openUrl(url);
        }
      }
    }
  }

  @Override
  public void cellDoubleClick(CellClickEvent cellClickEvent) {

  }


  /**
   * Bind-time setup. The loading button is hidden first so that checkUserAuth, which runs inside
   * initData, can show it again when a build is still running. The light-extension flag is then
   * cached as "1" or "0", and addEntity reads it later for every added row.
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    this.getView().setVisible(false, "btnpushloading");
    this.initData();
    boolean qingExtEnable = MetaDataOperationUtil.isCheckQingExt();
    // 判断是否对轻扩展元数据进行校验
    if (qingExtEnable) {
      this.getView().getPageCache().put("check_qing_param", "1");
    } else {
      this.getView().getPageCache().put("check_qing_param", "0");
    }

  }

  /**
   * Dispatches on the status returned by the app-cache initialisation. Only the default branch
   * fills the form: the user field, today's date range, the modifier combo, the tree, an emptied
   * grid and the branch combo. Every error status shows a message or sends the user to project
   * management instead.
   */
  private void initAppData() {
    InitCheckInfo initCheckInfo = InitializationData.InitAppCacheData(this);
    switch (initCheckInfo.getInitStatus()) {
      case ProductEnvError:
        // A production-environment error shows its message with a callback. When the user
        // dismisses it, confirmCallBack closes this page.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("prod_confirm_close_callback", this);
        this.getView().showMessage(initCheckInfo.getMessage(),  MessageTypes.Default, confirmCallBackListener);
        break;
      case OtherError:
        this.getView().showErrorNotification(ResManager.loadKDString("初始化异常：%s。", "MetaPushPlugin_59", "dcs-dcsplat-formplugin", new Object[]{initCheckInfo.getMessage()}));
        break;
      case DBInitError:
      case NoImportIsv:
      case NoLoginError:
        // All three statuses mean the user must first sign in or link a project, so they share the
        // confirm that jumps to project management.
        this.jumpLoginForm(initCheckInfo.getMessage());
        break;
      default:
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        // checkUserAuth shows its own message when it fails. When it passes, the form is filled
        // and the build polling may also have been started.
        if (gitLabLoginInfo != null && this.checkUserAuth()) {
          this.getModel().setValue("gitlabuser", gitLabLoginInfo.getUser());
          DateRangeEdit dateRangeEdit = this.getView().getControl("cmbmodifidate");
          String key_headdatestart = dateRangeEdit.getStartDateFieldKey();
          String key_headdateend = dateRangeEdit.getEndDateFieldKey();
          // 今天之内的数据
          Date today = MetaPushQueryHelper.today();
          // The pattern puts a literal midnight in place of the time part. Taking the same day for
          // both ends caches the start as that day at midnight and the end as the next day at
          // midnight (through addDay), so the query covers the whole day.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
          this.getModel().setValue(key_headdatestart, today);
          this.getModel().setValue(key_headdateend, today);
          this.getView().getPageCache().put("modifydate_start",sdf.format(today));
          this.getView().getPageCache().put("modifydate_end", sdf.format(MetaDataOperationUtil.addDay(today)));
          // 给修改人赋值
          this.getUserListToCombo();
          // fullMetaTreeView reads the date range and the "modifier" id from the page cache. The
          // lines above and getUserListToCombo must therefore write those keys first, or the tree
          // is queried without filters.
          this.fullMetaTreeView();
          // Rows already in the grid were checked against a repository state that a
          // re-initialisation may have changed, so the grid is emptied before the branch combo is
          // rebuilt.
          this.getModel().deleteEntryData("entryentity");
          this.setBranchCombo();
        }
        break;
    }
  }

  /**
   * Checking a node also checks its parent app node and cloud node. That way a pick under an app
   * is never added without its app context. Unchecking a node does nothing.
   */
  @Override
  public void treeNodeCheck(TreeNodeCheckEvent event) {
    // 树节点改变事件
    TreeView treeView = this.getView().getControl("metatreeview");
    String nodeId = (String) event.getNodeId();
    Boolean isCheck = event.getChecked();
    if (isCheck) {
      // The full tree, with each node's data map, is kept only as JSON under "metanode" in the
      // page cache. It is written by fullMetaTreeView, so each check event deserializes it again.
      TreeNode root = SerializationUtils.fromJsonString(this.getView().getPageCache().get("metanode"), TreeNode.class);
      TreeNode searchNode = root.getTreeNode(nodeId);
      if (searchNode != null && searchNode.getData() != null) {
        Map<String, Object> data = (Map<String, Object>) searchNode.getData();
        String parentNodeId;
        if (data.get("appId") != null) {
          String appId = (String)data.get("appId");
          // Parent ids follow the tree's prefix scheme: an appId of "a1" gives the node id
          // "APPINFO-a1", and a cloudId of "c1" gives "CLOUDINFO-c1".
          parentNodeId = "APPINFO-" + appId;
          TreeNode appNode = root.getTreeNode(parentNodeId);
          treeView.checkNode(appNode);
        }
        if (data.get("cloudId") != null) {
          String cloudId = (String)data.get("cloudId");
          parentNodeId = "CLOUDINFO-" + cloudId;
          TreeNode cloudNode = root.getTreeNode(parentNodeId);
          if (cloudNode != null) {
            treeView.checkNode(cloudNode);
          }
        }
      }
    }
  }

  // 初始化数据
  private void initData() {
    // Reused by the refresh button and after a local clone reset, so a refresh repeats the whole
    // bind-time setup, including the login check.
    this.initAppData();
  }

  // 项目中缺乏关联 进行跳转
  private void jumpLoginForm(String tip){
    // 项目中缺乏关联 进行跳转
    String tipJump = ResManager.loadKDString("%s即将跳转到项目管理界面。", "MetaPushPlugin_45", "dcs-dcsplat-formplugin", new Object[]{tip});
    // The message box offers only OK. Its callback id "jump" makes confirmCallBack open project
    // management and close this form.
    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jump", this);
    this.getView().showConfirm(tipJump, MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBackListener);
  }

  /**
   * "jump" opens the project-management form in a new main tab and closes this page. The page id
   * is created once (10 random characters) and kept under "openprojectmgr", so repeated jumps from
   * this page reuse the same id. "prod_confirm_close_callback" only closes the page.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    switch (messageBoxClosedEvent.getCallBackId()) {
      case "jump":
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("dcsplat_projectmgr");
        String pageId = this.getView().getPageCache().get("openprojectmgr");
        if (StringUtils.isBlank(pageId)) {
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
      case "prod_confirm_close_callback":
        this.getView().close();
        break;
      default:
        break;
    }
  }

  /**
   * 查询天梯关联关系
   * @param relateProject 参数
   * @param returnData 关闭页面返回的参数
   */
  private void queryLadderRelation(RelateProject relateProject, Object returnData) {
    // Handles the map returned by the patch-selection modal: "id" is the build id, "projectid" the
    // project, and "deploymodel" selects the path. A "private" model pushes the patch at once. Any
    // other model fetches the linked environments and opens the environment picker, and its close
    // callback continues in pushLadder.
    if (returnData == null) {
      return;
    }
    // 用于弹出执行环境choose以及发送数字
    Map<String, Object> selectedPatch = (Map<String, Object>) returnData;
    Long projectId = (Long) selectedPatch.get("projectid");
    PushLadder pushLadder = new PushLadder(relateProject);
    // 构建的id
    pushLadder.setBuildId((Long) selectedPatch.get("id"));
    // 项目id
    pushLadder.setProjectId(projectId);
    List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
    // If the chosen project is no longer in the linked project list, nothing is sent and no
    // message is shown.
    RelatedProjectInfo projectInfo = projectInfoList.stream().filter(c -> c.getProjectId().equals(projectId)).findFirst().orElse(null);
    if (projectInfo != null) {
      if ("private".equals(selectedPatch.get("deploymodel"))) {
        try {
          CustomApiResult<String> customApiResultRelation = DcsApiRequestUtil.pushPrivateCloud(pushLadder);
          // Only an error code of "0" counts as success, and the success toast appears only when
          // the returned data is non-empty. Any other code shows the server message.
          if ("0".equals(customApiResultRelation.getErrorCode())) {
            String data = customApiResultRelation.getData();
            if (data != null && !"".equals(data)) {
              this.getView().showSuccessNotification(ResManager.loadKDString("补丁推送成功。", "MetaPushPlugin_40", "dcs-dcsplat-formplugin", new Object[]{}));
            }
          } else {
            logger.error("查询关联环境错误{}", customApiResultRelation.getMessage());
            this.getView().showErrorNotification(customApiResultRelation.getMessage());
          }
        } catch (Exception e) {
          logger.error("查询关联环境异常", e);
          this.getView().showErrorNotification(ResManager.loadKDString("查询关联环境异常。", "MetaPushPlugin_37", "dcs-dcsplat-formplugin", new Object[]{}));
        }
      } else {
        try {
          // The build and project ids are cached before the remote call because the environment
          // picker returns only the chosen environment. pushLadder reads them back from here and
          // parses them with Long.valueOf.
          this.getPageCache().put("buildId", String.valueOf(selectedPatch.get("id")));
          this.getPageCache().put("projectId", String.valueOf(selectedPatch.get("projectid")));
          CustomApiResult<String> customApiResultRelation = DcsApiRequestUtil.queryLadderRelation(pushLadder);
          if ("0".equals(customApiResultRelation.getErrorCode())) {
            String data = customApiResultRelation.getData();
            if (data != null && !"".equals(data)) {
              JSONArray envs = JSON.parseArray(data);
              // A non-empty environment array opens the picker modal. An empty array is reported
              // as an error, while an empty or null data string shows nothing at all.
              if (envs.size() > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("dcsplat_selectenv");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.setCustomParam("envs", envs);
                showParameter.setCloseCallBack(new CloseCallBack(this, "SELECT_ENV_CLOSE_CALLBACK"));
                this.getView().showForm(showParameter);
              } else {
                logger.error("未查询到关联环境");
                this.getView().showErrorNotification(ResManager.loadKDString("未查询到关联环境。", "MetaPushPlugin_36", "dcs-dcsplat-formplugin", new Object[]{}));
              }
            }
          } else {
            logger.error("查询关联环境错误{}", customApiResultRelation.getMessage());
            this.getView().showErrorNotification(customApiResultRelation.getMessage());
          }
        } catch (Exception e) {
          logger.error("查询关联环境异常", e);
          this.getView().showErrorNotification(ResManager.loadKDString("查询关联环境异常。", "MetaPushPlugin_37", "dcs-dcsplat-formplugin", new Object[]{}));
        }
      }
    }
  }

  /**
   * Checks that a GitLab login exists and that at least one project is linked, and returns false
   * with a message otherwise. A user counts as a member when a member e-mail equals the user name,
   * ignoring case, and that member's check status is "1". Projects the user has not joined are
   * only listed in a tip, and the method still returns true.
   */
  private boolean checkUserAuth() {
    // git账号验证 用户名密码可以不用传 因为登录进来默认的
    GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
    if (gitLabLoginInfo != null) {
      String user = gitLabLoginInfo.getUser();
      // 进入页面 敏捷上线关联的可用的个人token可能会变更，直接查询，也可以用缓存的数据，没登录会报错
      List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(true);
      if (projectInfoList == null || projectInfoList.size() == 0) {
        this.jumpLoginForm(ResManager.loadKDString("未关联协同开发平台的项目或项目的关联状态为“待确认”。", "MetaPushPlugin_3", "dcs-dcsplat-formplugin", new Object[]{}));
        return false;
      }
      List<String> unjoinProjectList = new ArrayList<>(1);
      for (RelatedProjectInfo projectInfo : projectInfoList) {
        if (projectInfo.getMemberInfoList().stream().noneMatch(u -> u.getMemberEMail().equalsIgnoreCase(user) && "1".equals(u.getUserCheckStatus()))) {
          unjoinProjectList.add(projectInfo.getProjectName());
        }
      }
      if (unjoinProjectList.size() > 0) {
        // Names are joined with "、". For example, projects "A" and "B" give "A、B" in the tip.
        String unjoinProjectStr = String.join("、", unjoinProjectList);
        this.getView().showTipNotification(String.format(ResManager.loadKDString("只有项目成员才有权推送元数据，请先将GitLab账号为“%1$s”的用户添加到项目“%2$s”的成员列表中。", "MetaPushPlugin_5", "dcs-dcsplat-formplugin", new Object[]{}), user, unjoinProjectStr));
      }
      // 判断有无最后一条对应数据是未构建成功状态 则开启定时个任务
      if (this.unBuildFinish(projectInfoList) != null) {
        // A linked project whose last build result is "3" switches the push-ladder button to its
        // loading form and starts the 30-second polling right at page open.
        this.startCheckBuildFinish();
      }
      return true;
    } else {
      this.getView().showErrorNotification(ResManager.loadKDString("请先登录GitLab账号并关联项目。", "MetaPushPlugin_60", "dcs-dcsplat-formplugin", new Object[]{}));
      return false;
    }
  }

  /**
   * git和库中元数据数据同步
   * @return Boolean
   */
  private boolean gitOperation(String branchName) {
    // Pulls the given branch for every linked project in which the user is a confirmed member, so
    // later comparisons and commits work on current files. It returns true even when the user
    // belongs to none of the projects. Any exception stops the loop, shows a message and returns
    // false.
    GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
    if (gitLabLoginInfo != null) {
      String user = gitLabLoginInfo.getUser();
      String psw = gitLabLoginInfo.getPwd();
      List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(true);
      if (projectInfoList == null || projectInfoList.size() == 0) {
        this.jumpLoginForm(ResManager.loadKDString("未关联协同开发平台的项目或项目的关联状态为“待确认”。", "MetaPushPlugin_3", "dcs-dcsplat-formplugin", new Object[]{}));
        return false;
      }
      try {
        for (RelatedProjectInfo projectInfo : projectInfoList) {
          // 当前登录人是那些项目的成员，就获取这些项目的git文件
          if (projectInfo.getMemberInfoList().stream().anyMatch(u -> u.getMemberEMail().equalsIgnoreCase(user) && "1".equals(u.getUserCheckStatus()))) {
            MetaOperationUtil.pullGitByProject(projectInfo.getProjectNumber(), branchName, projectInfo.getWarehouseUrl(), user, psw);
          }
        }
        return true;
      } catch (Exception e) {
        logger.error("gitOperation fail:", e);
        // A message containing "noPermission" is shown as an expired login. Any other failure
        // shows its own message.
        if (e.getMessage().contains("noPermission")) {
          this.getView().showErrorNotification(ResManager.loadKDString("登录已过期，请回到项目管理界面重新登录。", "MetaPushPlugin_106", "dcs-dcsplat-formplugin", new Object[]{}));
        } else {
          this.getView().showErrorNotification(ResManager.loadKDString("同步git信息失败：%s。", "MetaPushPlugin_61", "dcs-dcsplat-formplugin", new Object[]{e.getMessage()}));
        }
      }
    } else {
      this.jumpLoginForm(ResManager.loadKDString("请先登录GitLab账号并关联项目。", "MetaPushPlugin_60", "dcs-dcsplat-formplugin", new Object[]{}));
    }
    return false;
  }

  private GitLabLoginInfo getGitLabLoginInfo() {
    return AppCacheUtil.getGitLabLoginInfo();
  }

  /**
   * Work is dispatched in beforeClick on the control key. A blank key is ignored, and keys without
   * a case fall through with no action.
   */
  @Override
  public void beforeClick(BeforeClickEvent evt) {
    // 将事件源转换为Control对象。
    String itemKey = ((Control) evt.getSource()).getKey();

    // 检查是否有事件来源。
    if (StringUtils.isEmpty(itemKey)) {
      return;
    }

    switch (itemKey) {
      case "btnadd":
        this.addEntity();
        break;
      case "btnremove":
        this.handleRemoveSelected();
        break;
      case "btnallremove":
        // Removes every grid row at once, with no confirmation.
        this.getModel().deleteEntryData("entryentity");
        break;
      case "labelap":
        this.handleHelpCode();
        break;
      case "btnpush":
        this.pushFile();
        break;
      case "labelap1":
        this.handleRefreshAllProjects();
        break;
      case "btnrefresh":
        this.initData();
        break;
      case "btnuploadsql":
        this.uploadSql();
        break;
      case "btnpushladder":
        this.selectPatch();
        break;
      case "btnpushloading":
        // This button is shown in place of the push-ladder button while a build is pending (see
        // startCheckBuildFinish), so clicking it only asks the user to wait.
        this.getView().showTipNotification(ResManager.loadKDString("请等待构建完成后再推送天梯。", "MetaPushPlugin_65", "dcs-dcsplat-formplugin", new Object[]{}));
        break;
      case "cleargitlabpath":
        this.handleClearGitLabPath();
        break;
    }

  }

  /**
   * Needs at least one selected grid row. Otherwise it shows a tip and leaves the grid untouched.
   */
  private void handleRemoveSelected() {
    EntryGrid grid = this.getView().getControl("entryentity");
    if (grid.getSelectRows().length == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行移除的数据。", "MetaPushPlugin_54", "dcs-dcsplat-formplugin", new Object[]{}));
      return;
    }
    this.getModel().deleteEntryRows("entryentity", grid.getSelectRows());
  }

  /**
   * Opens the operation guide URL cached under "metaPushUrl" in the "dcs" app cache. A missing or
   * empty value shows a tip instead.
   */
  private void handleHelpCode() {
    IAppCache cache = AppCache.get("dcs");
    String url = cache.get("metaPushUrl", String.class);
    if (url != null && !"".equals(url)) {
      this.getView().openUrl(url);
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("暂未找到操作指南。", "MetaPushPlugin_58", "dcs-dcsplat-formplugin", new Object[]{}));
    }
  }

  /**
   * Deletes each linked project's local clone and recreates the git root marker before
   * re-initialising, so the next add or push clones again through gitOperation.
   */
  private void handleRefreshAllProjects() {
    List<RelatedProjectInfo> projectList = MetaDataOperationUtil.getProjectInfoList(false);
    for (RelatedProjectInfo projectInfo : projectList) {
      MetaOperationUtil.deleteOldPath(projectInfo.getProjectNumber());
    }
    // 创建git根路径
    MetaOperationUtil.createNewGitSign();
    this.initData();
  }

  private void handleClearGitLabPath() {
    if (MetaOperationUtil.deleteGitPath()) {
      this.getView().showTipNotification("delete success");
    } else {
      this.getView().showTipNotification("delete fail");
    }
  }

  /**
   * Reacts to the filter and branch fields. Any exception is logged and shown, and the finally
   * block hides the loading mask in every case, including when a handler fails part-way after
   * showing it.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    try {
      String fieldKey = e.getProperty().getName();
      switch (fieldKey) {
        // These are the start and end field keys of the "cmbmodifidate" date range, so changing
        // either end rebuilds the tree with the new range.
        case "cmbmodifidate_startdate":
        case "cmbmodifidate_enddate":
          this.handleDateRangeChange();
          break;
        case "cmbmodifor":
          this.handleModifierChange();
          break;
        case "gitlabbranch":
          this.handleBranchChange();
          break;
      }
    } catch (Exception ex) {
      logger.error("propertyChanged fail", ex);
      this.getView().showErrorNotification(ResManager.loadKDString("数据异常：%s。", "MetaPushPlugin_67", "dcs-dcsplat-formplugin", new Object[]{ex.getMessage()}));
    } finally {
      this.getView().hideLoading();
    }
  }

  /**
   * Caches the range the tree query reads. The end is moved forward by one day and both ends are
   * set to midnight, so a range from day D to day E covers D 00:00 up to (E+1) 00:00.
   */
  private void handleDateRangeChange() {
    DateRangeEdit headFieldEdit = this.getView().getControl("cmbmodifidate");
    String key_headdatestart = headFieldEdit.getStartDateFieldKey();
    String key_headdateend = headFieldEdit.getEndDateFieldKey();
    Date startDate = (Date) this.getModel().getValue(key_headdatestart);
    Date endDate = MetaDataOperationUtil.addDay((Date) this.getModel().getValue(key_headdateend));
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    this.getView().getPageCache().put("modifydate_start", sdf.format(startDate));
    this.getView().getPageCache().put("modifydate_end", sdf.format(endDate));
    // 刷新MetaTreeView控件
    this.fullMetaTreeView();
  }

  /**
   * The combo value is the user id as a string (see getUserListToCombo). It replaces "modifier" in
   * the page cache before the tree is rebuilt.
   */
  private void handleModifierChange() {
    String userID = (String) this.getModel().getValue("cmbmodifor");
    this.getView().getPageCache().put("modifier", userID);
    // 刷新MetaTreeView控件
    this.fullMetaTreeView();
  }

  /**
   * A blank branch is set back to "main". Any real switch empties the grid, because each row's
   * check was made against the old branch's clone path.
   */
  private void handleBranchChange() {
    String branchName = (String) this.getModel().getValue("gitlabbranch");
    if (branchName == null || StringUtils.isBlank(branchName)) {
      this.getModel().setValue("gitlabbranch", "main");
    } else {
      this.getModel().deleteEntryData("entryentity");
      this.getView().showSuccessNotification(ResManager.loadKDString("分支已切换。", "MetaPushPlugin_66", "dcs-dcsplat-formplugin", new Object[]{}));
    }
  }

  /**
   * 上传sql
   */
  private void uploadSql() {
    // Opens the SQL upload modal only when at least one linked project has the user as a confirmed
    // member. The user is read from the "gitlabuser" field set at bind time. The modal's result
    // continues in addSqlToEntity.
    List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
    if (projectInfoList == null || projectInfoList.size() == 0) {
      this.jumpLoginForm(ResManager.loadKDString("未关联协同开发平台的项目或项目的关联状态为“待确认”。", "MetaPushPlugin_3", "dcs-dcsplat-formplugin", new Object[]{}));
      return;
    }
    String user = (String)this.getModel().getValue("gitlabuser");
    projectInfoList = projectInfoList.stream()
        .filter(c -> c.getMemberInfoList().stream().anyMatch(u -> u.getMemberEMail().equalsIgnoreCase(user) && "1".equals(u.getUserCheckStatus())))
        .collect(Collectors.toList());
    if (projectInfoList.size() == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("当前用户无提交权限。", "MetaPushPlugin_85", "dcs-dcsplat-formplugin", new Object[]{}));
      return;
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("dcsplat_upload_sql");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    StyleCss styleCss = new StyleCss();
    showParameter.getOpenStyle().setInlineStyleCss(styleCss);
    showParameter.setCloseCallBack(new CloseCallBack(this, "UPLOAD_SQL_CLOSE_CALLBACK"));
    this.getView().showForm(showParameter);
  }

  private boolean checkBranchDiff() {
    return true;
  }

  /**
   * Builds the branch combo from the linked projects. With more than one project, the only choice
   * is "main". With exactly one, the branches come from GitLab when the user is a member, and the
   * default is that project's current branch. With none, the list stays empty and the default is
   * null.
   */
  private void setBranchCombo() {
    try {
      List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
      String appCurrentBranch;
      List<String> branchList = new ArrayList<>(1);
      if (projectInfoList.size() > 1) {
        // 项目超过1个，默认加上main分支
        branchList.add("main");
        appCurrentBranch = "main";
      } else if (projectInfoList.size() == 1) {
        appCurrentBranch = MetaDataOperationUtil.getBranchByProjectId(projectInfoList.get(0).getProjectId());
        GitLabLoginInfo gitLabLoginInfo = this.getGitLabLoginInfo();
        if (gitLabLoginInfo != null && projectInfoList.get(0).getMemberInfoList().stream().anyMatch(u -> u.getMemberEMail().equalsIgnoreCase(gitLabLoginInfo.getUser()) && "1".equals(u.getUserCheckStatus()))) {
          branchList = MetaPushGitOperationUtil.getBranches(projectInfoList.get(0).getWarehouseUrl(), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd());
        } else {
          branchList.add("main");
        }
      } else {
        appCurrentBranch = null;
      }
      ComboEdit comboEdit = this.getControl("gitlabbranch");
      List<ComboItem> comboItems = new ArrayList<>(2);
      for (String branch : branchList) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(branch));
        comboItem.setValue(branch);
        comboItems.add(comboItem);
      }
      // 给定分支Combo
      comboEdit.setComboItems(comboItems);
      // A null, empty or unlisted default branch falls back to "main" with a tip. For example, a
      // current branch of "dev" that is missing from the fetched list selects "main".
      if (appCurrentBranch == null || appCurrentBranch.isEmpty() || !branchList.stream().anyMatch(c -> c.equals(appCurrentBranch))) {
        this.getView().showTipNotification(ResManager.loadKDString("当前默认分支已被删除，已切换为main分支。", "MetaPushPlugin_103", "dcs-dcsplat-formplugin", new Object[]{}));
        this.getModel().setValue("gitlabbranch", "main");
      } else {
        this.getModel().setValue("gitlabbranch", appCurrentBranch);
      }
      // 分支等于1要隐藏combo
      if (branchList.size() <= 1) {
        this.getView().setVisible(false, "gitlabbranch");
      }
    } catch (Exception ex) {
      logger.error("setBranchCombo", ex);
      // An exception message containing "not authorized" is shown as an expired login. Any other
      // message is shown as a tip.
      if (ex.getMessage().contains("not authorized")) {
        this.getView().showErrorNotification(ResManager.loadKDString("登录已过期，请回到项目管理界面重新登录。", "MetaPushPlugin_106", "dcs-dcsplat-formplugin", new Object[]{}));
      } else {
        this.getView().showTipNotification(ex.getMessage());
      }
    }
  }

  /**
   * Turns each checked tree leaf into a grid row and then checks it against the repository. The
   * flow is: pull the branch, fetch the checkout list, resolve the owning project, fill the row by
   * node type, run checkDbGitDataDiff, and mark checked-out items. Rows are painted afterwards,
   * skipped clouds and projects are reported, and the tree is unchecked.
   */
  private void addEntity() {
    try {
      // 获取勾选的节点
      TreeView metaTreeView = this.getView().getControl("metatreeview");
      List<Map<String, Object>> selectNodeMapList = metaTreeView.getTreeState().getSelectedNodes();
      logger.info("metapush 开始添加git操作");
      String branchName = (String) this.getModel().getValue("gitlabbranch");
      // Returns before the pull when nothing is checked, so an empty click makes no remote calls.
      if (selectNodeMapList.size() == 0) {
        return;
      }
      // 每次添加，先拉取一次仓库，获取新的元数据和对应版本
      if (this.gitOperation(branchName)) {
        logger.info("metapush git操作完成，开始添加");
        List<RelatedProjectInfo> projectList = MetaDataOperationUtil.getProjectInfoList(false);
        if (projectList == null || projectList.size() == 0) {
          throw new RuntimeException(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "MetaPushPlugin_114", "dcs-dcsplat-formplugin", new Object[]{}));
        }
        // The checkout list is fetched once for all linked projects and then matched per row,
        // avoiding one remote call per node.
        List<CheckOutObject> checkOutObjectList = DcsApiRequestUtil.getCheckOutListByProjectId(projectList.stream().map(c -> c.getProjectId()).collect(Collectors.toList()));
        // 从pageCache中获取元数据节点，方便后面获取
        TreeNode root = SerializationUtils.fromJsonString(this.getView().getPageCache().get("metanode"), TreeNode.class);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // The user list cached by getUserListToCombo maps a modifier id to a display name. Ids
        // with no match keep the raw id text.
        List<Map<String, Object>> userList = SerializationUtils.fromJsonString(this.getView().getPageCache().get("userlist"), List.class);
        Set<String> unlimitCloudName = new HashSet<>();
        Set<String> userNoPermissionList = new HashSet<>();
        for (Map<String, Object> node : selectNodeMapList) {
          // The limit counts rows already in the grid and is tested before each node. With 98 rows
          // and 5 nodes checked, two rows are added, then the tip shows and the loop stops.
          if (entrys.size() >= 100) {
            this.getView().showTipNotification(ResManager.loadKDString("最多只能选择100条数据。", "MetaPushPlugin_69", "dcs-dcsplat-formplugin", new Object[]{}));
            break;
          }
          // 判断是否为父节点，如果为父节点则不进行选择，因为父节点为应用节点或者云节点，不进行动态创建(云节点，先随便选一个应用，然后解析datamodel读取云的版本)
          if (node.get("isParent") != null && (boolean) node.get("isParent")) {
            continue;
          }
          String nodeId = node.get("id").toString();
          // 要添加的节点已添加到分录直接跳过
          if (entrys.stream().anyMatch(c -> nodeId.equals(c.getString("dbmetaid")) || ("CLOUDINFO-" + c.getString("dbmetaid")).equals(nodeId) || ("APPINFO-" + c.getString("dbmetaid")).equals(nodeId) || ("KSINFO-" + c.getString("dbmetaid")).equals(nodeId) || ("BURINFO-" + c.getString("dbmetaid")).equals(nodeId) || ("CRINFO-" + c.getString("dbmetaid")).equals(nodeId))) {
            continue;
          }
          // 从树节点获取元数据信息
          TreeNode treeNode = root.getTreeNode(nodeId);
          if (treeNode == null) {
            continue;
          }
          Object data = treeNode.getData();
          if (data == null) {
            continue;
          }
          Map<String, String> metaInfo = (Map<String, String>) data;
          String cloudNumber = metaInfo.get("cloudNumber");
          String cloudName = metaInfo.get("cloudName");
          String appNumber = metaInfo.get("appNumber");
          GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
          // 获取项目中开发平台配置的管控范围，获取对应的项目
          RelatedProjectInfo currentProject = MetaDataOperationUtil.getProjectByControlScopeUncheckUser(projectList, cloudNumber, appNumber);
          if (currentProject == null) {
            unlimitCloudName.add(cloudName);
            continue;
          }
          if (currentProject.getMemberInfoList().stream().noneMatch(u -> gitLabLoginInfo.getUser().equalsIgnoreCase(u.getMemberEMail()) && "1".equals(u.getUserCheckStatus()))) {
            userNoPermissionList.add(currentProject.getProjectName());
            continue;
          }
          // The row is created only after every skip test, so a skipped node never leaves an empty
          // row behind.
          int index = this.getModel().createNewEntryRow("entryentity");
          String fileRootName = MetaOperationUtil.getProjectGitPath(currentProject.getProjectNumber(), branchName);
          File gitPath = new File(fileRootName);
          String fileCloudDatamodelPath = MetaPushGitFileHelper.cloudDatamodelXml(gitPath.getPath(), metaInfo.get("cloudNumber"));
          // Either spelling of the modify-date key is accepted. Without one, the create date is
          // used, and without that, a localised placeholder text. The result is also the default
          // database version.
          String modifydate = metaInfo.getOrDefault("modifydate", metaInfo.get("modifyDate"));
          if (modifydate == null) {
            // 没有修改时间则取创建时间
            modifydate = metaInfo.get("createdate");
            if (modifydate == null) {
              modifydate = ResManager.loadKDString("无", "MetaPushPlugin_14", "dcs-dcsplat-formplugin", new Object[]{});
            }
          }
          // 当前分录的数据库元数据id，版本
          String dbId = metaInfo.get("id");
          String dbVersion = modifydate;
          String metaTypeCheck = null;
          MetaType metaType;
          // 元数据类型为云时
          if (StringUtils.startsWith(nodeId, "CLOUDINFO-")) {
            // 序号
            this.getModel().setValue("number", metaInfo.get("number"), index);
            // 名称
            this.getModel().setValue("name", ResManager.loadKDString("%s-云信息", "MetaPushPlugin_48", "dcs-dcsplat-formplugin", new Object[]{metaInfo.get("name")}), index);
            // 最后更新时间(人)
            this.getModel().setValue("dbmodifydatauser", String.format("%s(%s)", modifydate, metaInfo.get("modifier")), index);
            // 元数据类型
            this.getModel().setValue("metatype", "cloud", index);
            metaTypeCheck = "cloud";
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 元数据id
            this.getModel().setValue("dbmetaid", dbId, index);
            // 数据库版本
            this.getModel().setValue("dbversion", modifydate, index);
            metaType = new MetaType();
            metaType.setCloudNumber(metaInfo.get("cloudNumber"));
            metaType.setNumber(metaInfo.get("cloudNumber") + ".cld");
            // 从git上获取当前选中的云的信息
            File fileDatamodel = new File(fileCloudDatamodelPath);
            if (fileDatamodel.exists()) {
              List<String> appNumberList = MetaDataOperationUtil.getAppNumberListFromDatamodel(fileDatamodel);
              if (appNumberList.size() != 0) {
                metaType.setAppNumber(appNumberList.get(0));
                appNumber = appNumberList.get(0);
              }
            }
          } else if (StringUtils.startsWith(nodeId, "APPINFO-")) {
            // 序号
            this.getModel().setValue("number", metaInfo.get("number"), index);
            // 名称
            this.getModel().setValue("name", ResManager.loadKDString("%s-应用信息", "MetaPushPlugin_49", "dcs-dcsplat-formplugin", new Object[]{metaInfo.get("name")}), index);
            // 最后更新时间(人)
            this.getModel().setValue("dbmodifydatauser", String.format("%s(%s)", modifydate, metaInfo.get("modifier")), index);
            // 元数据类型
            this.getModel().setValue("metatype", "app", index);
            metaTypeCheck = "app";
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 所属应用
            this.getModel().setValue("appnumber", appNumber, index);
            // 元数据id
            this.getModel().setValue("dbmetaid", dbId, index);
            metaType = new MetaType();
            metaType.setCloudNumber(metaInfo.get("cloudNumber"));
            metaType.setAppNumber(appNumber);
            metaType.setNumber(metaInfo.get("number") + ".app");
            // 数据库版本
            this.getModel().setValue("dbversion", modifydate, index);
          } else if (StringUtils.startsWith(nodeId, "KSINFO-")) {
            // A script row leaves the checkout type null, and StringUtils.equals treats two nulls
            // as equal, so it matches checkouts whose type is also null. The displayed number
            // comes from "txt_scriptnumber", but the file name uses "number".
            metaTypeCheck = null;
            // 序号
            this.getModel().setValue("number", metaInfo.get("txt_scriptnumber"), index);
            // 名称
            this.getModel().setValue("name", metaInfo.get("name"), index);
            // 最后更新时间(人)
            this.getModel().setValue("dbmodifydatauser", modifydate, index);
            // 元数据类型
            this.getModel().setValue("metatype", "ksc", index);
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 所属应用
            this.getModel().setValue("appnumber", appNumber, index);
            // 元数据id
            this.getModel().setValue("dbmetaid", dbId, index);
            metaType = new MetaType();
            metaType.setCloudNumber(metaInfo.get("cloudNumber"));
            metaType.setAppNumber(appNumber);
            metaType.setNumber(metaInfo.get("number") + ".ksc");
            // 数据库版本
            this.getModel().setValue("dbversion", modifydate, index);
          } else if (StringUtils.startsWith(nodeId, "BURINFO-")) {
            // 序号
            this.getModel().setValue("number", metaInfo.get("number"), index);
            // 名称
            this.getModel().setValue("name", metaInfo.get("name"), index);
            // 最后更新时间(人)
            this.getModel().setValue("dbmodifydatauser", metaInfo.get("modifytime"), index);
            // 元数据类型
            this.getModel().setValue("metatype", "bur", index);
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 所属应用
            this.getModel().setValue("appnumber", appNumber, index);
            // 元数据id
            this.getModel().setValue("dbmetaid", dbId, index);
            metaType = new MetaType();
            metaType.setCloudNumber(metaInfo.get("cloudNumber"));
            metaType.setAppNumber(appNumber);
            metaType.setNumber(metaInfo.get("number") + ".bur");
            // The value used for comparison is the "version" field converted to a timestamp
            // string. The grid still shows "modifytime" as the database version.
            dbVersion = String.valueOf(MetaDataOperationUtil.convertToTimestamp(metaInfo.get("version")));
            // 数据库版本
            this.getModel().setValue("dbversion", metaInfo.get("modifytime"), index);
          } else if (StringUtils.startsWith(nodeId, "CRINFO-")) {
            // 序号
            this.getModel().setValue("number", metaInfo.get("number"), index);
            // 名称
            this.getModel().setValue("name", metaInfo.get("name"), index);
            // 最后更新时间(人)
            String userName = metaInfo.get("fmodifierid");
            String finalCrUserName = userName;
            // The converter-rule modifier id is mapped to a name through the cached user list. The
            // displayed time is derived from the numeric "fversion", which also becomes the
            // compared version.
            Map<String, Object> crUserMap = userList.stream().filter(c -> StringUtils.equals(c.get("id") != null ? c.get("id").toString() : "", finalCrUserName)).findFirst().orElse(null);
            if (crUserMap != null) {
              userName = crUserMap.get("name").toString();
            }
            this.getModel().setValue("dbmodifydatauser", String.format("%s(%s)", MetaDataOperationUtil.getDateTimeByVersion(Long.parseLong(metaInfo.get("fversion"))), userName), index);
            // 元数据类型
            this.getModel().setValue("metatype", "cr", index);
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 所属应用
            this.getModel().setValue("appnumber", appNumber, index);
            // 元数据id
            this.getModel().setValue("dbmetaid", dbId, index);
            metaType = new MetaType();
            metaType.setCloudNumber(metaInfo.get("cloudNumber"));
            metaType.setAppNumber(appNumber);
            metaType.setNumber(metaInfo.get("number") + ".cr");
            // 数据库版本
            this.getModel().setValue("dbversion", metaInfo.get("fversion"), index);
            dbVersion = metaInfo.get("fversion");
          }else {
            // 序号
            this.getModel().setValue("number", metaInfo.get("number"), index);
            // 名称
            this.getModel().setValue("name", metaInfo.get("name"), index);
            // 最后更新时间(人)
            String userName = metaInfo.get("modifier");
            String finalUserName = userName;
            // Ordinary pages show the modifier's name when the id is found and compare by the
            // page's "version" field. Only this branch sets the checkout type to "meta".
            Map<String, Object> userMap = userList.stream().filter(c -> StringUtils.equals(c.get("id") != null ? c.get("id").toString() : "", finalUserName)).findFirst().orElse(null);
            if (userMap != null) {
              userName = userMap.get("name").toString();
            }
            this.getModel().setValue("dbmodifydatauser", String.format("%s(%s)", modifydate, userName), index);
            // 元数据类型
            this.getModel().setValue("metatype", "meta", index);
            metaTypeCheck = "meta";
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 所属应用
            this.getModel().setValue("appnumber", appNumber, index);
            // 元数据id
            this.getModel().setValue("dbmetaid", dbId, index);
            // 数据库版本
            this.getModel().setValue("dbversion", metaInfo.get("version"), index);
            dbVersion = metaInfo.get("version");
            metaType = new MetaType();
            metaType.setCloudNumber(metaInfo.get("cloudNumber"));
            metaType.setAppNumber(appNumber);
            metaType.setNumber(metaInfo.get("number") + ".dym");
          }
          // With light-extension checking on, a node whose "bizObjExt" is "1" gets result "3" and
          // skips both the repository comparison and the checkout test.
          String isCheckQingExt = this.getView().getPageCache().get("check_qing_param");
          String bizObjExt = metaInfo.get("bizObjExt");
          //校验轻扩展元数据
          if ("1".equals(isCheckQingExt) && "1".equals(bizObjExt)) {
            this.getModel().setValue("checkresult", "3", index);
            continue;
          }
          // "1" in "cloudKd" or "appKingdee" makes checkDbGitDataDiff treat the cloud or the app
          // as present in the repository even when no file exists.
          boolean cloudIsvKd = "1".equals(metaInfo.get("cloudKd"));
          boolean kscAppIsvKd = "1".equals(metaInfo.get("appKingdee"));
          //添加完成进行数据与远端仓库的比较，设置校验结果
          this.checkDbGitDataDiff(cloudNumber, appNumber, metaType.getNumber(), dbVersion, dbId, currentProject.getProjectNumber(), index, cloudIsvKd, kscAppIsvKd);
          // 设置其元数据已被签出
          String finalMetaTypeCheck = metaTypeCheck;
          // The checkout test runs after the comparison and overwrites any result with "4". A row
          // matches when a checkout has the same project id, number and type.
          if (checkOutObjectList.stream().anyMatch(c -> c.getProjectId().equals(currentProject.getProjectId()) && c.getNumber().equals(metaInfo.get("number")) && StringUtils.equals(c.getMetaType(), finalMetaTypeCheck))) {
            this.getModel().setValue("checkresult", "4", index);
          }
        }
        // Painting happens once after the loop and covers every row. Rows kept from earlier adds
        // are painted again by their stored result.
        this.setLineColor();
        // 云未找到对应项目
        if (unlimitCloudName.size() != 0) {
          // Cloud names are collected in a set, so each cloud is named once even when several of
          // its nodes were skipped.
          String result = String.join("、", unlimitCloudName);
          this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”推送失败，未找到项目。", "MetaPushPlugin_16", "dcs-dcsplat-formplugin", new Object[]{}), result));

        }
        // 未授予用户权限
        if (userNoPermissionList.size() != 0) {
          String result = String.join("、", userNoPermissionList);
          this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户无权限，请检查GitLab账号是否已加入到项目“%s”中。", "MetaPushPlugin_112", "dcs-dcsplat-formplugin", new Object[]{}), result));
        }
        // 取消勾选
        TreeView treeView = this.getView().getControl("metatreeview");
        // Unchecking the root "firstNode" clears every checked node, so the next add starts from
        // an empty tree selection.
        treeView.uncheckNode("firstNode");
      }
    } catch (Exception ex) {
      // Any exception, including the unlinked-project exception above, ends the add with one error
      // notification. Rows created before the failure stay in the grid.
      this.getView().showErrorNotification(ResManager.loadKDString("新增失败：%s。", "MetaPushPlugin_71", "dcs-dcsplat-formplugin", new Object[]{ex.getMessage()}));
      logger.error("addEntity fail", ex);
    }
  }

  /**
   * Fills the repository side of one row and sets its check result. It resolves the cloud's
   * repository version, records whether the app (and, for apps, the cloud) files exist, reads the
   * stored deploy XML, and takes its version and id from the format that applies. A page missing
   * from its app folder is also looked for under every other app; a hit gives "2" and returns
   * early. Otherwise checkEntity decides.
   */
  private void checkDbGitDataDiff(String cloudNumber, String appNumber, String number, String dbVersion, String dbId, String projectNumber, int index, boolean cloudIsvKd, boolean kscAppIsvKd) {
    String gitVersion = null;
    String gitId = null;
    // Without an app number there is no repository folder to look in. Both repository values stay
    // null, and checkEntity then gives "0" whenever a database version exists.
    if (appNumber != null && !"".equals(appNumber)) {
      String branchName = (String) this.getModel().getValue("gitlabbranch");
      String fileRootName = MetaOperationUtil.getProjectGitPath(projectNumber, branchName);
      File gitPath = new File(fileRootName);
      String dataModelFilePath = MetaPushGitFileHelper.cloudDir(gitPath.getPath(), cloudNumber);
      String fileCloudDatamodelPath = MetaPushGitFileHelper.datamodelXml(dataModelFilePath);
      String ver = this.getAppVersionByXml(fileCloudDatamodelPath, cloudNumber, appNumber);
      String metadataGitRepository = MetaPushGitFileHelper.metadataRepo(fileRootName, cloudNumber, ver, appNumber);
      // 判断应用信息在不在git
      File pathAppInfo = new File(metadataGitRepository + File.separator + appNumber + ".app");
      if (!kscAppIsvKd) {
        boolean isExistGit = pathAppInfo.exists() && pathAppInfo.isFile();
        this.getModel().setValue("appingit", isExistGit ? "1" : "0", index);
      } else {
        this.getModel().setValue("appingit", true, index);
      }
      if (number.endsWith(".app")) {
        // 判断云信息在不在git
        File pathCloudInfo = new File(metadataGitRepository + File.separator + cloudNumber + ".cld");
        // 云由金蝶开发时视为存在
        boolean isExistCloudGit = pathCloudInfo.exists() && pathCloudInfo.isFile();
        // For app rows only, "cloudingit" is "0" just when the ".cld" file is missing and the
        // cloud is not flagged. In every other case it is "1".
        this.getModel().setValue("cloudingit", !isExistCloudGit && !cloudIsvKd ? "0" : "1", index);
      }
      // 从 Git仓库中读取数据
      String content = MetaPushGitOperationUtil.readFromRepository(metadataGitRepository, number);
      // 仓库中存在该元数据时读取其版本和id
      if (!"nofile".equals(content) && content != null) {
        // Collection primary-key values are ignored so that the stored XML can be read into a
        // DeployMetadata just to obtain its version and id.
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
        // 仓库中元数据存在，获取发布类
        if (deployNew.getVersion() != 0L) {
          // 最后更新时间
          this.getModel().setValue("gitversion", deployNew.getVersion(), index);
          // deploy先将时间戳转成时间，有些元数据版本id中的时间时间戳会被删除，转换后时间会没有毫秒
          Date date = new Date(deployNew.getVersion());
          // A non-zero deploy version is read as epoch milliseconds. It is shown as
          // seconds-precision text, while the compared value is the raw number, for example
          // "1700000000000".
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String formattedTime = sdf.format(date);
          this.getModel().setValue("gitmodifydateuser", formattedTime, index);
          // 业务主键
          String pageId = deployNew.getId();
          this.getModel().setValue("gitmetaid", pageId, index);
          gitId = pageId;
          gitVersion = String.valueOf(deployNew.getVersion());
        } else {
          // 版本是0 代表可能是余额
          if (deployNew.getDesignMetas().get(0) instanceof DesignBalanceRuleMeta) {
            // 定义新的designMeta
            DesignBalanceRuleMeta designBalanceRuleMeta = (DesignBalanceRuleMeta) deployNew.getDesignMetas().get(0);
            // 最后更新时间
            this.getModel().setValue("gitversion", designBalanceRuleMeta.getVersion(), index);
            // deploy先将时间戳转成时间，有些元数据版本id中的时间时间戳会被删除，转换后时间会没有毫秒
            Date date = new Date(designBalanceRuleMeta.getVersion());
            // A zero deploy version whose first design meta is a balance rule takes its version
            // from that rule instead, with the same display and comparison handling.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedTime = sdf.format(date);
            this.getModel().setValue("gitmodifydateuser", formattedTime, index);
            // 业务主键
            String pageId = deployNew.getId();
            this.getModel().setValue("gitmetaid", pageId, index);
            gitId = pageId;
            gitVersion = String.valueOf(designBalanceRuleMeta.getVersion());
          } else if (number.endsWith(".cr")) {
            // 转换规则
            AbstractDesignMeta crDesignMeta = deployNew.getDesignMetas().get(0);
            // Converter rules also store zero on the deploy object, so the version is read from
            // the first design meta.
            long crVersion = ((DesignConvertRuleMeta) crDesignMeta).getVersion();
            // 最后更新时间
            this.getModel().setValue("gitversion", crVersion, index);
            // deploy先将时间戳转成时间，有些元数据版本id中的时间时间戳会被删除，转换后时间会没有毫秒
            Date date = new Date(crVersion);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedTime = sdf.format(date);
            this.getModel().setValue("gitmodifydateuser", formattedTime, index);
            // 业务主键
            String pageId = deployNew.getId();
            this.getModel().setValue("gitmetaid", pageId, index);
            gitId = pageId;
            gitVersion = String.valueOf(crVersion);
          } else {
            // 准备应用和云元数据
            List<AbstractDesignMeta> deployList = deployNew.getDesignMetas();
            // App and cloud files carry no usable numeric version. Their modify date, or else
            // their create date, is formatted as seconds text and compared in that form. If the
            // first meta is neither type, only a null id is recorded.
            Date modifyDate = null;
            String metaId = null;
            if (deployList.get(0) instanceof DesignAppMeta) {
              DesignAppMeta appMetaDesign = (DesignAppMeta) deployList.get(0);
              modifyDate = appMetaDesign.getModifyDate();
              if (modifyDate == null) {
                modifyDate = appMetaDesign.getCreateDate();
              }
              metaId = appMetaDesign.getId();
            } else if (deployList.get(0) instanceof DesignCloudMeta) {
              DesignCloudMeta cloudMetaDesign = (DesignCloudMeta) deployList.get(0);
              modifyDate = cloudMetaDesign.getModifyDate();
              if (modifyDate == null) {
                modifyDate = cloudMetaDesign.getCreateDate();
              }
              metaId = cloudMetaDesign.getId();
            }
            // 业务主键
            this.getModel().setValue("gitmetaid", metaId, index);
            gitId = metaId;
            if (modifyDate != null) {
              SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              String formattedDate = dateFormat.format(modifyDate);
              // 最后更新时间
              this.getModel().setValue("gitversion", formattedDate, index);
              // 最后更新时间(人)
              this.getModel().setValue("gitmodifydateuser", formattedDate, index);
              gitVersion = formattedDate;
            }
          }
        }
      }
    }
    // 如果元数据为页面
    if (number.endsWith(".dym") && gitId == null) {
      // A page missing from its own app folder is searched for in every other cloud and app folder
      // of the same project clone. Finding the same file name sets result "2" and returns without
      // calling checkEntity.
      if (appNumber != null && !"".equals(appNumber)) {
        String branchNameCheck = (String) this.getModel().getValue("gitlabbranch");
        // 同一云元数据存在于其它应用下
        String projectGitPath = MetaOperationUtil.getProjectGitPath(projectNumber, branchNameCheck);
        File cloudListFile = new File(MetaPushGitFileHelper.datamodelDir(projectGitPath));
        if (cloudListFile.exists() && cloudListFile.isDirectory()) {
          // 循环获取云
          for (File cloudDir : Objects.requireNonNull(cloudListFile.listFiles())) {
            // Plain files in the datamodel folder are skipped; only directories are treated as
            // cloud folders.
            if (cloudDir.isFile()) {
              continue;
            }
            // 获取到云的编码
            String otherCloudNumber = cloudDir.getName();
            // 通过云的datamodel获取其下的应用编码
            String dataModelPath = MetaPushGitFileHelper.datamodelXml(cloudDir.getPath());
            // 云下获取各个应用
            List<String> appList = MetaDataOperationUtil.getAppNumberListFromDatamodel(new File(dataModelPath));
            for (String otherAppNumber : appList) {
              // 如果云和应用都相同 是当前选择的云和应用 跳过
              if (otherCloudNumber.equals(cloudNumber) && otherAppNumber.equals(appNumber)) {
                continue;
              }
              // 查看元数据文件夹下元数据是否相同
              File metaPath = new File(MetaOperationUtil.getMetaDataPath(projectNumber, branchNameCheck, otherCloudNumber, otherAppNumber));
              if (!metaPath.exists() || !metaPath.isDirectory()) {
                continue;
              }
              for (File file : Objects.requireNonNull(metaPath.listFiles())) {
                // 重复发现
                if (number.equals(file.getName())) {
                  this.getModel().setValue("checkresult", 2, index);
                  return;
                }
              }
            }
          }
        }
      }
    }
    // 设置版本检查结果 为0,则通过
    this.checkEntity(dbVersion, gitVersion, dbId, gitId, index);
  }

  /**
   * Sets the check result by comparing strings. Result "1" when the database version is null or
   * the repository version sorts after it. Otherwise "2" when a repository id exists and differs
   * from the database id. Otherwise "0". For example, repository "1700000000500" against database
   * "1700000000000" gives "1".
   */
  private void checkEntity(String dbVersion, String gitVersion, String dbId, String gitId, int entityColIndex) {
    // 检查结果
    int valueCheck = 0;
    // git中信息缺失说明代码完成点击按钮后，代码并没有推送这里就跳过校验
    if (dbVersion == null || (gitVersion != null && gitVersion.compareTo(dbVersion) > 0)) {
      valueCheck = 1;
    } else {
      // dbid和gitid都存在说明都已经提交过，必须要值相同
      if (gitId != null && !gitId.equals(dbId)) {
        valueCheck = 2;
      }
    }
    this.getModel().setValue("checkresult", valueCheck, entityColIndex);
  }

  /**
   * Rows whose result is anything but "0" (including checked-out "4") are painted red by index.
   * Rows that pass are not restyled.
   */
  private void setLineColor() {
    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
    List<Integer> redDbLineList = new ArrayList<>();
    for (int i = 0; i < entrys.size(); i++) {
      DynamicObject dynamicObject = entrys.get(i);
      String checkresult = dynamicObject.getString("checkresult");
      if ("0".equals(checkresult)) {
        continue;
      }
      redDbLineList.add(i);
    }
    if (redDbLineList.size() != 0) {
      ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
      // The row positions are the grid indexes collected above, turned into the int array the
      // style builder expects.
      rowStyleBuilder.setRows(redDbLineList.stream().mapToInt(Integer::intValue).toArray());
      rowStyleBuilder.setForeColor("#fb2323");
      rowStyleBuilder.setBackColor("#ffdbe0");
      rowStyleBuilder.buildStyle();
      rowStyleBuilder.build();
      rowStyleBuilder.invokeControlMethod(proxy, "entryentity");
    }
  }

  /**
   * 推送元数据文件
   */
  private void pushFile() {
    // Checks that the grid has rows and that at least one row passed ("0"), then opens the
    // push-info modal. Its returned value comes back through "pushinfo_result" and becomes part of
    // the commit message in pushFileToGit.
    try {
      DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
      if (entrys.isEmpty()) {
        this.getView().showTipNotification(ResManager.loadKDString("请先添加需要推送的元数据。", "MetaPushPlugin_74", "dcs-dcsplat-formplugin", new Object[]{}));
        return;
      }
      if(entrys.stream().noneMatch(c -> "0".equals(c.getString("checkresult")))) {
        this.getView().showTipNotification(ResManager.loadKDString("已选的所有元数据检查不通过，无法推送。", "MetaPushPlugin_77", "dcs-dcsplat-formplugin", new Object[]{}));
        return;
      }

      FormShowParameter fsp = new FormShowParameter();
      fsp.setFormId("dcsplat_pushinfo");
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      fsp.setCloseCallBack(new CloseCallBack(this, "pushinfo_result"));
      this.getView().showForm(fsp);
    } catch (Exception e) {
      logger.error("pushFile fail:", e);
      this.getView().showErrorNotification(ResManager.loadKDString("推送失败：%s。", "MetaPushPlugin_75", "dcs-dcsplat-formplugin", new Object[]{e.getMessage()}));
    }
  }

  /**
   * A null return value means the child form was closed without a result, so no callback acts on
   * it. Each action id continues one step of the push, build or patch flow.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    Object returnData = closedCallBackEvent.getReturnData();
    if (returnData != null) {
      switch (closedCallBackEvent.getActionId()) {
        case "pushinfo_result":
          pushFileToGit(returnData);
          break;
        case "build_close_callback":
          this.startBuild();
          break;
        case "partbuild_result":
          this.sendPartBuildToDcs(returnData);
          break;
        case "SELECT_PATCH_CLOSE_CALLBACK":
          // A fresh request body is built for each patch or environment step rather than being
          // kept in the page.
          RelateProject relateProject = MetaDataOperationUtil.getRequestBody(new RelateProject());
          this.queryLadderRelation(relateProject, closedCallBackEvent.getReturnData());
          break;
        case "SELECT_ENV_CLOSE_CALLBACK":
          RelateProject relateProject1 = MetaDataOperationUtil.getRequestBody(new RelateProject());
          this.pushLadder(relateProject1, closedCallBackEvent.getReturnData());
          break;
        case "UPLOAD_SQL_CLOSE_CALLBACK":
          this.addSqlToEntity(returnData);
          break;
      }
    }
  }

  /**
   * Opens the part-build modal for the projects just pushed, read back from "pushprojectlist". The
   * project id is preset only when exactly one project was pushed.
   */
  private void startBuild() {
    FormShowParameter fsp = new FormShowParameter();
    // 获取关联的项目
    String pushProjectListStr = this.getView().getPageCache().get("pushprojectlist");
    List<RelatedProjectInfo> pushProjectList = SerializationUtils.fromJsonStringToList(pushProjectListStr, RelatedProjectInfo.class);
    if (pushProjectList.size() == 1) {
      fsp.setCustomParam("id", pushProjectList.get(0).getProjectId());
    }
    fsp.setFormId("dcsplat_partbuild");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCloseCallBack(new CloseCallBack(this, "partbuild_result"));
    this.getView().showForm(fsp);
  }

  /**
   * sql上传后回调给sql文件添加到分录
   *
   * @param returnData
   */
  private void addSqlToEntity(Object returnData) {
    // Uses the same cluster-wide lock name as pushFileToGit, so only one user at a time pulls or
    // writes the shared clones. tryLock returns at once, and a busy lock shows a tip instead of
    // waiting.
    DLock lock = DLock.create("DCS-metapushDLock");
    lock.fastMode();
    if (lock.tryLock()) {
      try {
        if (!this.checkBranchDiff()) {
          return;
        }
        String branchName = (String) this.getModel().getValue("gitlabbranch");
        if (this.gitOperation(branchName)) {
          Map<String, Object> returnInfo = (Map<String, Object>) returnData;
          List<Map<String, Object>> sqlList = (List<Map<String, Object>>) returnInfo.get("urlinfo");
          String cloudNumber = (String) returnInfo.get("belongcloudnumber");
          String appNumber = (String) returnInfo.get("belongappnumber");
          String dbRoute = (String) returnInfo.get("dbroute");
          String sqlType = (String) returnInfo.get("sqlType");
          String timeStamp = MetaDataOperationUtil.getTimeStampFormat();
          // 当前登陆人是否存在于该操作云的项目中，然后通过管控范围获取其所属的项目
          RelatedProjectInfo currentProject = MetaDataOperationUtil.getProjectByControlScope(null, cloudNumber, appNumber);
          if (currentProject == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”不属于已关联的项目管控范围，或当前GitLab用户未被添加到项目成员列表中。", "MetaPushPlugin_111", "dcs-dcsplat-formplugin", new Object[]{}), cloudNumber));
            return;
          }
          // The cloud and app rows are ensured first, so the lookup below can copy the app's
          // "appingit" value onto each SQL row.
          this.addCloudAppInfoToEntity(cloudNumber, appNumber);
          DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
          DynamicObject appInfo = entrys.stream().filter(c -> appNumber.equals(c.getString("number")) && "app".equals(c.getString("metatype"))).findFirst().orElse(null);
          for (Map<String, Object> sqlInfo : sqlList) {
            String urlName = (String) sqlInfo.get("name");
            String urlOnlyName = urlName;
            // 获取最后一个点的位置
            int dotIndex = urlName.lastIndexOf('.');
            if (dotIndex > 0) {
              urlOnlyName = urlName.substring(0, dotIndex);
            }
            // sql文件已存在于分录则不再添加
            if (entrys.stream().anyMatch(c -> urlName.equals(c.getString("number")))) {
              continue;
            }
            int index = this.getModel().createNewEntryRow("entryentity");
            String sqlNewName = urlOnlyName + "_" + timeStamp;
            // 序号
            this.getModel().setValue("number", urlName, index);
            // 名称
            this.getModel().setValue("name", sqlNewName, index);
            // 元数据类型
            this.getModel().setValue("metatype", "sql", index);
            // 所属云
            this.getModel().setValue("cloudnumber", cloudNumber, index);
            // 所属应用
            this.getModel().setValue("appnumber", appNumber, index);
            // 所属分发库
            this.getModel().setValue("dbroute", dbRoute, index);
            // sql类型
            this.getModel().setValue("sqltype", sqlType, index);
            // sql文件url
            this.getModel().setValue("sqlurl", sqlInfo.get("url"), index);
            // 检查结果默认通过
            this.getModel().setValue("checkresult", "0", index);
            // SQL rows start as passed and take their app-in-repository state from the app row,
            // which pushFileToGit's app check reads.
            if (appInfo != null) {
              this.getModel().setValue("appingit", appInfo.getString("appingit"), index);
            }
          }
        }

      } catch (Exception ex) {
        logger.error("pushFile fail:", ex);
        this.getView().showErrorNotification(ResManager.loadKDString("推送失败：%s。", "MetaPushPlugin_75", "dcs-dcsplat-formplugin", new Object[]{ex.getMessage()}));
      } finally {
        lock.unlock();
      }
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("其他用户正在操作GitLab，请稍后再试。", "MetaPushPlugin_70", "dcs-dcsplat-formplugin", new Object[]{}));
    }
  }

  /**
   * 添加云和应用信息到分录
   *
   * @param cloudNumber
   * @param appNumber
   */
  private void addCloudAppInfoToEntity(String cloudNumber, String appNumber) {
    // Adds a cloud row and an app row for SQL uploads when the grid lacks them, each checked
    // through checkDbGitDataDiff. A cloud lookup that does not return exactly one record adds no
    // cloud row, and it makes the app check count the cloud as present in the repository.
    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
    boolean cloudIsvKd = false;
    // 云在分录中不存在
    if (entrys.stream().noneMatch(c -> cloudNumber.equals(c.getString("number"))&& "cloud".equals(c.getString("metatype")))) {
      DynamicObject[] cloudList = MetaPushQueryHelper.loadCloudInfosByNumber(cloudNumber);
      if (cloudList.length == 1) {
        int index = this.getModel().createNewEntryRow("entryentity");
        // 云元数据id
        this.getModel().setValue("dbmetaid", cloudList[0].getString("id"), index);
        // 序号
        this.getModel().setValue("number", cloudNumber, index);
        // 名称
        this.getModel().setValue("name", ResManager.loadKDString("%s-云信息", "MetaPushPlugin_48", "dcs-dcsplat-formplugin", new Object[]{cloudList[0].getString("name")}), index);
        // 元数据类型
        this.getModel().setValue("metatype", "cloud", index);
        // 所属云
        this.getModel().setValue("cloudnumber", cloudNumber, index);
        // 获取项目中开发平台配置的管控范围，获取对应的项目
        List<RelatedProjectInfo> projectList = MetaDataOperationUtil.getProjectInfoList(false);
        RelatedProjectInfo currentProject = MetaDataOperationUtil.getProjectByControlScope(projectList, cloudNumber, appNumber);
        // The modify date, or else the create date, loses its milliseconds and then serves as both
        // the shown and the compared database version. The cloud's own check passes true for the
        // cloud flag.
        String modifydate = cloudList[0].getString("modifydate");
        if (modifydate == null) {
          // 没有修改时间则取创建时间
          modifydate = cloudList[0].getString("createdate");
        }
        modifydate = MetaDataOperationUtil.removeMilliseconds(modifydate);
        // 最后更新时间(人)
        this.getModel().setValue("dbmodifydatauser", String.format("%s(%s)", modifydate, cloudList[0].get("modifier.name")), index);
        // 数据库版本
        this.getModel().setValue("dbversion", modifydate, index);
        // 设置结果和数据库信息
        this.checkDbGitDataDiff(cloudNumber, appNumber, cloudNumber + ".cld", modifydate, cloudList[0].getString("id"), currentProject.getProjectNumber(), index, true, false);
      } else {
        cloudIsvKd = true;
      }
    }
    // 应用在分录中不存在
    if (entrys.stream().noneMatch(c -> appNumber.equals(c.getString("number"))&& "app".equals(c.getString("metatype")))) {
      DynamicObject[] appList = MetaPushQueryHelper.loadAppInfosByNumber(appNumber);
      if (appList.length == 1) {
        int index = this.getModel().createNewEntryRow("entryentity");
        // 序号
        this.getModel().setValue("number", appNumber, index);
        // 名称
        this.getModel().setValue("name", ResManager.loadKDString("%s-应用信息", "MetaPushPlugin_49", "dcs-dcsplat-formplugin", new Object[]{appList[0].getString("name")}), index);
        // 元数据类型
        this.getModel().setValue("metatype", "app", index);
        // 所属云
        this.getModel().setValue("cloudnumber", cloudNumber, index);
        // 所属应用
        this.getModel().setValue("appnumber", appNumber, index);
        // 元数据id
        this.getModel().setValue("dbmetaid", appList[0].getString("id"), index);
        // 获取项目中开发平台配置的管控范围，获取对应的项目
        List<RelatedProjectInfo> projectList = MetaDataOperationUtil.getProjectInfoList(false);
        RelatedProjectInfo currentProject = MetaDataOperationUtil.getProjectByControlScope(projectList, cloudNumber, appNumber);
        String modifydate = appList[0].getString("modifydate");
        if (modifydate == null) {
          // 没有修改时间则取创建时间
          modifydate = appList[0].getString("createdate");
        }
        modifydate = MetaDataOperationUtil.removeMilliseconds(modifydate);
        // 最后更新时间(人)
        this.getModel().setValue("dbmodifydatauser", String.format("%s(%s)", modifydate, appList[0].get("modifier.name")), index);
        // 数据库版本
        this.getModel().setValue("dbversion", modifydate, index);
        // 设置结果和数据库信息
        this.checkDbGitDataDiff(cloudNumber, appNumber, appNumber + ".app", modifydate, appList[0].getString("id"), currentProject.getProjectNumber(), index, cloudIsvKd, false);
      }
    }
  }

  /**
   * 添加sql类型的文件到git
   *
   * @param fileAppPath
   * @param sqlName
   * @param sqlUrl
   * @param cloudNumber
   * @param appNumber
   * @param sqlType
   */
  private void addSqlFileToGit(String fileAppPath, String sqlName, String sqlUrl, String cloudNumber, String appNumber, String sqlType, String dbRoute, List<String> commitFileList, String buildPath, List<MetaDataFileInfo> metaDataFileInfoList) {
    // Exports one SQL file into the app's "dbschema" or "preinsdata" folder and registers it in
    // the app's "<appNumber>.xml". Its bare name is added to the commit list. Its build path uses
    // forward slashes, for example buildPath "p", type "dbschema" and name "s.sql" give
    // "p/dbschema/s.sql".
    String fileRelativePath;
    if ("dbschema".equals(sqlType)) {
      fileRelativePath = fileAppPath + File.separator + "dbschema";
    } else {
      fileRelativePath = fileAppPath + File.separator + "preinsdata";
    }
    List<String> sqlNameList = new ArrayList<>(1);
    AppPackageUtil.expSql(sqlUrl, fileRelativePath, sqlName);
    sqlNameList.add(sqlType + "/" + sqlName);
    commitFileList.add(sqlName);
    MetaOperationUtil.createOrWriteSQLXml(fileAppPath + File.separator + appNumber + ".xml", sqlNameList, dbRoute, sqlType);
    MetaDataFileInfo metaDataFileInfo = new MetaDataFileInfo();
    metaDataFileInfo.setCloudName(cloudNumber);
    metaDataFileInfo.setAppName(appNumber);
    metaDataFileInfo.setFileName((buildPath + File.separator + sqlType + File.separator + sqlName).replace(File.separator, "/"));
    metaDataFileInfoList.add(metaDataFileInfo);
  }

  /**
   * Starts one partial build for each linked project that has pushed files under
   * "metafilelistmap". The "code" and "version" values from the modal are sent with each build.
   * The first project whose result has a false status stops the loop with its message. A null
   * result, from an exception inside postPartBuild, lets the loop continue.
   */
  private void sendPartBuildToDcs(Object returnData) {
    Map<String, List<MetaDataFileInfo>> metaListMap = SerializationUtils.fromJsonString(this.getView().getPageCache().get("metafilelistmap"), Map.class);
    List<RelatedProjectInfo> projectList = MetaDataOperationUtil.getProjectInfoList(false);
    for (RelatedProjectInfo projectInfo : projectList) {
      List<MetaDataFileInfo> metaFileList = metaListMap.get(projectInfo.getProjectNumber());
      if (metaFileList == null || metaFileList.size() == 0) {
        continue;
      }
      // The code flag is unboxed directly, so the part-build modal must always return a boolean
      // under "code".
      boolean isCode = (boolean) ((Map<?, ?>) returnData).get("code");
      String version = (String) ((Map<?, ?>) returnData).get("version");
      // 发起部分构建
      CustomApiResult<String> result = this.postPartBuild(projectInfo.getProjectId(), metaFileList, isCode, version);
      if (result != null && !result.isStatus()) {
        this.getView().showErrorNotification(result.getMessage());
        logger.error("closedCallBack fail:" + result.getMessage());
        return;
      }
    }
    // After all builds are requested, the polling starts so the push-ladder button returns only
    // when no project's last build result is "3".
    this.getView().showSuccessNotification(ResManager.loadKDString("发起构建成功。", "MetaPushPlugin_80", "dcs-dcsplat-formplugin", new Object[]{}));
    // 定时查看最近一次构建是否构建完成
    this.startCheckBuildFinish();
  }

  /**
   * Commits and pushes every passing row. The app-info and cloud-info checks and the project check
   * run before the lock. After the lock is taken, the branch is pulled and each row's files are
   * written into its project clone by metadata type. Cloud rows are resolved after all other rows.
   * Then each project is committed and pushed, the push is reported, and the result or failure
   * form opens. Failed, checked-out and unresolved rows are collected with a reason instead of
   * stopping the run.
   */
  private void pushFileToGit(Object returnData) {
    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
    String metaNameNotExistApp = MetaDataOperationUtil.checkAppinfoInEntry(entrys);
    if (metaNameNotExistApp != null) {
      this.getView().showErrorNotification(String.format(ResManager.loadKDString("项目仓库中不存在”%1$s“对应的应用信息，请添加应用信息后再推送到仓库。", "MetaPushPlugin_100", "dcs-dcsplat-formplugin", new Object[]{}), metaNameNotExistApp));
      return;
    }
    List<RelatedProjectInfo> projectList = MetaDataOperationUtil.getProjectInfoList(true);
    if (projectList == null || projectList.size() == 0) {
      this.jumpLoginForm(ResManager.loadKDString("未找到关联项目。", "MetaPushPlugin_21", "dcs-dcsplat-formplugin", new Object[]{}));
      return;
    }
    String appNameNotExistApp = MetaDataOperationUtil.checkCloudInfoInEntry(entrys);
    if (appNameNotExistApp != null) {
      this.getView().showErrorNotification(String.format(ResManager.loadKDString("项目仓库中不存在”%1$s“对应的云信息，请添加云信息后再推送到仓库。", "MetaPushPlugin_101", "dcs-dcsplat-formplugin", new Object[]{}), appNameNotExistApp));
      return;
    }
    DLock lock = null;
    try {
      // The checkout list is fetched once before the lock and is matched per row by project,
      // number and type.
      List<CheckOutObject> checkOutObjectList = DcsApiRequestUtil.getCheckOutListByProjectId(projectList.stream().map(c -> c.getProjectId()).collect(Collectors.toList()));
      lock = DLock.create("DCS-metapushDLock");
      lock.fastMode();
      if (lock.tryLock()) {
        if (!this.checkBranchDiff()){
          return;
        }
        logger.info("metapush 开始推送操作");
        String branchName = (String) this.getModel().getValue("gitlabbranch");
        // 每次点击推送，先拉取一次仓库，获取新的元数据和对应版本
        if (!this.gitOperation(branchName)) {
          return;
        }
        logger.info("metapush 推送操作执行完成");
        // Commit file names and build file records are grouped by project number, because each
        // project is committed and built separately.
        Map<String, List<String>> fileNameListMap = new HashMap<>(1);
        Map<String, List<MetaDataFileInfo>> buildFileNameListMap = new HashMap<>(1);
        List<String> appXmlExistList = new ArrayList<>();
        String result;
        GitLabLoginInfo gitLabLoginInfo = this.getGitLabLoginInfo();
        List<Map<String, Object>> errorMetaNameList = new ArrayList<>(1);
        Set<RelatedProjectInfo> pushProjectList = new HashSet<>(1);
        // 记录一次性传来的所有云信息
        List<Map<String, Object>> cloudMapList = new ArrayList<>();
        for (DynamicObject entry : entrys) {
          String number = entry.getString("number");
          String checkResult = entry.getString("checkresult");
          // 当前元数据推送结果错误
          if (!"0".equals(checkResult)) {
            Map<String, Object> lowVersionMetaNameMap = new HashMap<>(1);
            lowVersionMetaNameMap.put("number", number);
            lowVersionMetaNameMap.put("name", entry.getString("name"));
            String desc;
            switch (checkResult) {
              case "1":
                desc = ResManager.loadKDString("数据中心版本低于仓库版本", "MetaPushPlugin_95", "dcs-dcsplat-formplugin", new Object[]{});
                break;
              case "2":
                desc = ResManager.loadKDString("元数据的id不一致", "MetaPushPlugin_96", "dcs-dcsplat-formplugin", new Object[]{});
                break;
              case "3":
                desc = ResManager.loadKDString("轻扩展元数据禁止上传", "MetaPushPlugin_97", "dcs-dcsplat-formplugin", new Object[]{});
                break;
              default:
                desc = ResManager.loadKDString("检查不通过", "MetaPushPlugin_98", "dcs-dcsplat-formplugin", new Object[]{});
                break;
            }
            lowVersionMetaNameMap.put("desc", desc);
            errorMetaNameList.add(lowVersionMetaNameMap);
            continue;
          }
          String appNumber = entry.getString("appnumber");
          String cloudNumber = entry.getString("cloudnumber");
          // 当前元数据id
          String metaId = entry.getString("dbmetaid");
          // 元数据类型
          String type = entry.getString("metatype");
          // 获取项目中开发平台配置的管控范围，获取对应的项目
          RelatedProjectInfo currentProject = MetaDataOperationUtil.getProjectByControlScopeUncheckUser(projectList, cloudNumber, appNumber);
          // Returning here stops before any commit, because commits run only after this loop.
          // Files already written to the clones remain uncommitted.
          if (currentProject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到关联项目。", "MetaPushPlugin_21", "dcs-dcsplat-formplugin", new Object[]{}));
            return;
          }
          if (currentProject.getMemberInfoList().stream().noneMatch(u -> gitLabLoginInfo.getUser().equalsIgnoreCase(u.getMemberEMail()) && "1".equals(u.getUserCheckStatus()))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户无权限，请检查GitLab账号是否已加入到项目中。", "MetaPushPlugin_113", "dcs-dcsplat-formplugin", new Object[]{}));
            return;
          }
          // 元数据签出状态
          if (checkOutObjectList.stream().anyMatch(c -> c.getProjectId().equals(currentProject.getProjectId()) && c.getNumber().equals(number) && StringUtils.equals(c.getMetaType(), type))) {
            Map<String, Object> lowVersionMetaNameMap = new HashMap<>(1);
            lowVersionMetaNameMap.put("number", number);
            lowVersionMetaNameMap.put("name", entry.getString("name"));
            lowVersionMetaNameMap.put("desc", ResManager.loadKDString("当前元数据已被签出。", "MetaPushPlugin_104", "dcs-dcsplat-formplugin", new Object[]{}));
            errorMetaNameList.add(lowVersionMetaNameMap);
            continue;
          }
          pushProjectList.add(currentProject);
          List<String> commitFileList = fileNameListMap.computeIfAbsent(currentProject.getProjectNumber(), k -> new ArrayList<>(10));
          List<MetaDataFileInfo> buildFileNames = buildFileNameListMap.computeIfAbsent(currentProject.getProjectNumber(), k -> new ArrayList<>(10));
          String fileRootName = MetaOperationUtil.getProjectGitPath(currentProject.getProjectNumber(), branchName);
          File gitPath = new File(fileRootName);
          String dataModelFilePath = MetaPushGitFileHelper.cloudDir(gitPath.getPath(), cloudNumber);
          String fileCloudDatamodelPath = MetaPushGitFileHelper.datamodelXml(dataModelFilePath);
          // 根据ver获取对应的构建版本
          String ver = this.getAppVersionByXml(fileCloudDatamodelPath, cloudNumber, appNumber);
          // 应用在仓库中的相对路径
          String fileAppPath = MetaPushGitFileHelper.appRelativePath(cloudNumber, ver, appNumber);
          String fileRelativePath = fileAppPath + File.separator + "metadata";
          String metaFilePath = gitPath.getPath() + File.separator + fileRelativePath;
          switch (type) {
            case "cloud":
              // Cloud rows are only recorded here. Their files are placed after the loop, once the
              // cloud's apps can be read from datamodel.xml.
              Map<String, Object> cloudMap = new HashMap<>(1);
              cloudMap.put("id", metaId);
              cloudMap.put("cloudnumber", cloudNumber);
              cloudMap.put("name", entry.getString("name"));
              cloudMapList.add(cloudMap);
              break;
            case "app":
              // 根据应用id推送对应的metadata文件
              MetaPushGitFileHelper.addAppToCommitFiles(metaId, metaFilePath, commitFileList, fileRelativePath, buildFileNames, cloudNumber, appNumber);
              // 该应用的datamodel信息未写入时写入
              if (appXmlExistList.stream().noneMatch(c -> c.equals(appNumber))) {
                MetaOperationUtil.createOrWriteDataModelXml(appNumber, cloudNumber, dataModelFilePath);
                appXmlExistList.add(appNumber);
              }
              // "datamodel.xml" is added once per project list, whichever of the app or page rows
              // adds it first.
              if (commitFileList.stream().noneMatch(fileName -> "datamodel.xml".equals(fileName))) {
                commitFileList.add("datamodel.xml");
              }
              String xmlPath = MetaOperationUtil.createAppXml(appNumber, gitPath.getPath() + File.separator + fileAppPath);
              if (xmlPath != null) {
                commitFileList.add(xmlPath);
              }
              break;
            case "meta":
              // 根据元数据id推送对应的metadata文件
              MetaPushGitFileHelper.addPageToCommitFiles(metaId, metaFilePath, commitFileList, fileRelativePath, buildFileNames, cloudNumber, appNumber);
              // 该应用的datamodel信息未写入时写入
              if (appXmlExistList.stream().noneMatch(c -> c.equals(appNumber))) {
                MetaOperationUtil.createOrWriteDataModelXml(appNumber, cloudNumber, dataModelFilePath);
                appXmlExistList.add(appNumber);
              }
              if (commitFileList.stream().noneMatch(fileName -> "datamodel.xml".equals(fileName))) {
                commitFileList.add("datamodel.xml");
              }
              break;
            case "ksc":
              // 脚本
              DynamicObject tsObject = MetaOperationUtil.getScripts(entry.getString("dbmetaid"));
              if (tsObject != null) {
                // The prefix comes from a system property with a fallback. The TS source file is
                // saved only when the prefix is non-empty, while the KSC export runs either way.
                String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
                if (StringUtils.isNotEmpty(productPrefix)) {
                  MetaOperationUtil.saveTSFile(currentProject.getProjectNumber(), branchName, cloudNumber, appNumber, entry.getString("number"), tsObject.getString("context"), "@" + productPrefix, commitFileList);
                }
                // 导出金蝶脚本
                byte[] kscbytes = MetaOperationUtil.exportScriptCallBack(tsObject);
                MetaOperationUtil.saveKSCFile(currentProject.getProjectNumber(), branchName, cloudNumber, appNumber, entry.getString("number"), kscbytes, commitFileList, buildFileNames);
                // path文件中要将1.4变为1.5
                MetaOperationUtil.savePath(gitPath.getPath(), cloudNumber, appNumber, "1.5", commitFileList);
              }
              break;
            case "bur":
              // 路径信息
              MetaOperationUtil.savePath(gitPath.getPath(), cloudNumber, appNumber, "1.5", commitFileList);
              String[] ruleIds = {metaId};
              BOTPFileUtil fileUtil = new BOTPFileUtil("bur");
              JSONObject exportResult = new JSONObject();
              List<String> exportFiles = new ArrayList<>(1);
              fileUtil.exportRulesFile(gitPath.getPath() + File.separator + fileAppPath, ruleIds, exportFiles, exportResult);
              for (String filePath : exportFiles) {
                File file = new File(filePath);
                commitFileList.add(file.getName());
                MetaDataFileInfo metaDataFileInfo = new MetaDataFileInfo();
                metaDataFileInfo.setFileName(fileRelativePath + File.separator + file.getName());
                metaDataFileInfo.setCloudName(cloudNumber);
                metaDataFileInfo.setAppName(appNumber);
                buildFileNames.add(metaDataFileInfo);
              }
              // Once at least one rule file has been exported, the placeholder ".gitkeep" is
              // dropped from the commit list and deleted from the metadata folder.
              if (exportFiles.size() > 0) {
                commitFileList.remove(".gitkeep");
                String burMetaPath = gitPath.getPath() + File.separator + fileAppPath + File.separator + "metadata";
                File burGitkeepFile = new File(burMetaPath + File.separator + ".gitkeep");
                if (burGitkeepFile.exists()) {
                  burGitkeepFile.delete();
                }
              }
              break;
            case "cr":
              MetaOperationUtil.savePath(gitPath.getPath(), cloudNumber, appNumber, "1.5", commitFileList);
              String[] crRuleIds = {metaId};
              BOTPFileUtil crFileUtil = new BOTPFileUtil("cr");
              JSONObject crExportResult = new JSONObject();
              List<String> crExportFiles = new ArrayList<>(1);
              crFileUtil.exportRulesFile(gitPath.getPath() + File.separator + fileAppPath, crRuleIds, crExportFiles, crExportResult);
              for (String filePath : crExportFiles) {
                File file = new File(filePath);
                // Text files produced by the rule export are deleted and not committed; only the
                // other exported files are added.
                if (file.getName().endsWith(".txt")) {
                  file.delete();
                  continue;
                }
                commitFileList.add(file.getName());
                MetaDataFileInfo crMetaDataFileInfo = new MetaDataFileInfo();
                crMetaDataFileInfo.setFileName(fileRelativePath + File.separator + file.getName());
                crMetaDataFileInfo.setCloudName(cloudNumber);
                crMetaDataFileInfo.setAppName(appNumber);
                buildFileNames.add(crMetaDataFileInfo);
              }
              if (crExportFiles.size() > 0) {
                commitFileList.remove(".gitkeep");
                String metaPath = gitPath.getPath() + File.separator + fileAppPath + File.separator + "metadata";
                File gitkeepFile = new File(metaPath + File.separator + ".gitkeep");
                if (gitkeepFile.exists()) {
                  gitkeepFile.delete();
                }
              }
              break;
            case "sql":
              String sqlName = entry.getString("name");
              String sqlUrl = entry.getString("sqlurl");
              String dbRoute = entry.getString("dbroute");
              String sqltype = entry.getString("sqltype");
              // The file name is the row name plus ".sql", matching the name addSqlToEntity built.
              // The app's "<appNumber>.xml" is added to the commit list once.
              this.addSqlFileToGit(gitPath.getPath() + File.separator + fileAppPath, sqlName + ".sql", sqlUrl, cloudNumber, appNumber, sqltype, dbRoute, commitFileList, fileAppPath, buildFileNames);
              // 没有就添加该xml文件
              if (commitFileList.stream().noneMatch((appNumber + ".xml")::equals)) {
                commitFileList.add(appNumber + ".xml");
              }
              break;
          }
        }
        // 获取各个云下的最新应用，然后添加应用为json信息
        for (Map<String, Object> cloudMap : cloudMapList) {
          List<String> metaPathList = new ArrayList<>();
          // 云信息拉取datamodel.xml，获取默认应用，将云信息默认放到默认应用下，没有应用则云信息单独存在
          String cloudNumber = (String) cloudMap.get("cloudnumber");
          // A cloud can sit under several linked projects, so its files are added to each
          // project's lists.
          List<RelatedProjectInfo> currentProjectList = MetaDataOperationUtil.getProjectByCloudProject(projectList, cloudNumber);
          // 可能云存在多个项目下的情况
          for (RelatedProjectInfo currentProject : currentProjectList) {
            List<MetaDataFileInfo> buildFileNames = buildFileNameListMap.computeIfAbsent(currentProject.getProjectNumber(), k -> new ArrayList<>(1));
            List<String> fileNames = fileNameListMap.computeIfAbsent(currentProject.getProjectNumber(), k -> new ArrayList<>(1));
            String fileRootName = MetaOperationUtil.getProjectGitPath(currentProject.getProjectNumber(), branchName);
            File gitPath = new File(fileRootName);
            // 云的datamodel.xml路径
            String fileCloudDatamodelPath = gitPath.getPath() + File.separator + "datamodel" + File.separator + cloudNumber + File.separator + "datamodel.xml";
            // 获取到项目下云的下的默认应用
            File fileDatamodel = new File(fileCloudDatamodelPath);
            String defaultVersion = null;
            boolean onlyCloudFile = true;
            if (fileDatamodel.isFile() && fileDatamodel.exists()) {
              List<String> appNumberList = MetaDataOperationUtil.getAppNumberListFromDatamodel(fileDatamodel);
              if (appNumberList.size() != 0) {
                for (String appNumber : appNumberList) {
                  defaultVersion = this.getAppVersionByXml(fileCloudDatamodelPath, cloudNumber, appNumber);
                  // The metadata folder of every app in the cloud is collected. The cloud's files
                  // are searched in all of them but recorded under the first listed app.
                  String metaPath = gitPath.getPath() + File.separator + "datamodel" + File.separator + cloudNumber + File.separator + defaultVersion + File.separator + "main" + File.separator + appNumber + File.separator + "metadata";
                  metaPathList.add(metaPath);
                }
                String defaultAppNumber = appNumberList.get(0);
                String defaultAppPath = "datamodel" + File.separator + cloudNumber + File.separator + defaultVersion + File.separator + "main" + File.separator + defaultAppNumber + File.separator + "metadata";
                MetaPushGitFileHelper.addCloudToCommitFiles(cloudMap.get("id").toString(), metaPathList, fileNames, defaultAppPath, buildFileNames, cloudNumber, defaultAppNumber);
                onlyCloudFile = false;
              }
            }
            // A cloud whose datamodel.xml is missing or lists no app becomes an error entry. This
            // happens once for each project it was resolved to.
            if (onlyCloudFile) {
              Map<String, Object> lowVersionMetaNameMap = new HashMap<>(1);
              lowVersionMetaNameMap.put("number", cloudNumber);
              lowVersionMetaNameMap.put("name", cloudMap.get("name"));
              lowVersionMetaNameMap.put("desc", ResManager.loadKDString("至少需要选择一个云下的应用", "MetaPushPlugin_99", "dcs-dcsplat-formplugin", new Object[]{}));
              errorMetaNameList.add(lowVersionMetaNameMap);
            }
          }
        }
        // Projects are committed one after another. The first failed commit stops the loop, so
        // earlier projects stay pushed and later ones are not pushed.
        for (RelatedProjectInfo projectInfo : pushProjectList) {
          String gitCommitPath = MetaOperationUtil.getProjectGitPath(projectInfo.getProjectNumber(), branchName);
          File gitPath = new File(gitCommitPath);
          List<String> fileNames = fileNameListMap.get(projectInfo.getProjectNumber());
          if (fileNames != null && fileNames.size() != 0) {
            // The push-info modal's returned value is put into the commit message through its
            // string form.
            result = MetaPushGitOperationUtil.commitAndPush(gitPath.getPath(), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd(), String.format("dcs pushfile :%s", returnData), fileNames);
            if (!"success_commitandpush".equals(result)) {
              this.getView().showErrorNotification(String.format(ResManager.loadKDString("项目“%1$s”推送失败，推送中断。原因：%2$s。", "MetaPushPlugin_78", "dcs-dcsplat-formplugin", new Object[]{}), projectInfo.getProjectName(), result));
              logger.error(String.format("项目%1$s推送失败,推送中断：%2$s", projectInfo.getProjectName(), result));
              return;
            } else {
              logger.info(String.format("commitandpush success,address:%1$s  ,result:%2$s", gitPath.getPath(), result));
              List<MetaDataFileInfo> metaDataFileInfoList = buildFileNameListMap.get(projectInfo.getProjectNumber());
              // The push is reported under the branch that was committed. A failed report is only
              // logged, and the push still counts as successful.
              CustomApiResult<String> resultPush = this.postPushToGit(projectInfo.getProjectId(), metaDataFileInfoList, branchName);
              if (resultPush != null && !resultPush.isStatus()) {
                logger.error("pushFile save fail:" + resultPush.getMessage());
              }
            }
          }
        }
        // Success is the row count minus the error entries. For example, 5 rows with 2 errors
        // reports 3 pushed. Only when at least one row succeeds does the result form open, and its
        // close callback leads to the build.
        int successPushCount = entrys.size() - errorMetaNameList.size();
        if (successPushCount != 0) {
          String tip;
          if (errorMetaNameList.size() > 0) {
            tip = String.format(ResManager.loadKDString("成功推送%1$s个元数据，推送失败%2$s个元数据。", "MetaPushPlugin_108", "dcs-dcsplat-formplugin", new Object[]{}), successPushCount, errorMetaNameList.size());
          } else {
            tip = String.format(ResManager.loadKDString("成功推送%s个元数据。", "MetaPushPlugin_109", "dcs-dcsplat-formplugin", new Object[]{}), successPushCount);
          }
          // The pushed files and projects are cached for startBuild and sendPartBuildToDcs, which
          // run after the result form closes.
          this.getView().getPageCache().put("metafilelistmap", SerializationUtils.toJsonString(buildFileNameListMap));
          this.getView().getPageCache().put("pushprojectlist", SerializationUtils.toJsonString(pushProjectList));
          FormShowParameter fsp = new FormShowParameter();
          fsp.setCustomParam("errorMetaNameList", SerializationUtils.toJsonString(errorMetaNameList));
          fsp.setCustomParam("tip", tip);
          fsp.setFormId("dcsplat_pushresult");
          fsp.setCaption(ResManager.loadKDString("提示", "MetaPushPlugin_102", "dcs-dcsplat-formplugin", new Object[]{}));
          fsp.getOpenStyle().setShowType(ShowType.Modal);
          fsp.setCloseCallBack(new CloseCallBack(this, "build_close_callback"));
          this.getView().showForm(fsp);
        } else {
          // When nothing succeeded, a different form lists only the failures, and it has no build
          // callback.
          FormShowParameter fsp = new FormShowParameter();
          fsp.setCustomParam("errorMetaNameList", SerializationUtils.toJsonString(errorMetaNameList));
          fsp.setFormId("dcsplat_commitfail");
          fsp.setCaption(ResManager.loadKDString("提示", "MetaPushPlugin_102", "dcs-dcsplat-formplugin", new Object[]{}));
          fsp.getOpenStyle().setShowType(ShowType.Modal);
          this.getView().showForm(fsp);
        }
      } else {
        this.getView().showTipNotification(ResManager.loadKDString("其他用户正在操作GitLab，请稍后再试。", "MetaPushPlugin_70", "dcs-dcsplat-formplugin", new Object[]{}));
      }
    } catch (Exception ex) {
      logger.error("pushFile fail:", ex);
      this.getView().showErrorNotification(ex.getMessage());
    } finally {
      // The lock is released in every case, including the early returns inside the try block.
      if (lock != null) {
        lock.unlock();
      }
    }
  }


  /**
   * Runs when the countdown ends. If a linked project's last build result is still "3", the
   * 30-second countdown is set again. Otherwise the push-ladder button replaces the loading
   * button. With no linked projects, the buttons are left as they are.
   */
  @Override
  public void onCountDownEnd(CountDownEvent evt) {
    List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(true);
    if (projectInfoList != null && projectInfoList.size() > 0) {
      RelatedProjectInfo unBuildFinishProject = this.unBuildFinish(projectInfoList);
      if (unBuildFinishProject != null) {
        // 定时查看
        int durationTime = 30;
        // 设置倒计时控件
        CountDown countdown = this.getView().getControl("countdownap");
        countdown.setDuration(durationTime);
        CountDownListener.super.onCountDownEnd(evt);
      } else {
        this.getView().setVisible(true, "btnpushladder");
        this.getView().setVisible(false, "btnpushloading");
      }
    }
  }

  /**
   * Shows the loading button in place of the push-ladder button and starts a 30-second countdown.
   * onCountDownEnd keeps restarting it until no linked project's last build result is "3".
   */
  private void startCheckBuildFinish() {
    this.getView().setVisible(false, "btnpushladder");
    this.getView().setVisible(true, "btnpushloading");
    // 定时查看
    int durationTime = 30;
    // 设置倒计时控件
    CountDown countdown = this.getView().getControl("countdownap");
    countdown.setDuration(durationTime);
  }

  /**
   * 推送天梯
   * @param relateProject 参数
   */

  private void pushLadder(RelateProject relateProject, Object returnData) {
    // Sends the chosen patch to the picked environment. returnData is the environment row, and its
    // "domain" is the target. The build and project ids are the cache values written by
    // queryLadderRelation, so this must follow that step.
    if (returnData == null) {
      return;
    }
    // 用于弹出执行环境choose以及发送数字
    DynamicObject selectedEnv = (DynamicObject) returnData;
    PushLadder pushLadder = new PushLadder(relateProject);
    // 构建的id
    pushLadder.setBuildId(Long.valueOf(this.getPageCache().get("buildId")));
    // 项目id
    pushLadder.setProjectId(Long.valueOf(this.getPageCache().get("projectId")));
    pushLadder.setPushDomain(selectedEnv.getString("domain"));
    try {
      CustomApiResult<String> customApiResult = DcsApiRequestUtil.pushLadder(pushLadder);
      if ("0".equals(customApiResult.getErrorCode())) {
        String data = customApiResult.getData();
        if (data != null && !"".equals(data)) {
          this.getView().showSuccessNotification(ResManager.loadKDString("补丁推送成功。", "MetaPushPlugin_40", "dcs-dcsplat-formplugin", new Object[]{}));
        }
      } else {
        logger.error("补丁推送失败{}", customApiResult.getMessage());
        this.getView().showErrorNotification(customApiResult.getMessage());
      }
    } catch (Exception e) {
      logger.error("推送天梯异常", e);
      this.getView().showErrorNotification(ResManager.loadKDString("推送天梯异常。", "MetaPushPlugin_41", "dcs-dcsplat-formplugin", new Object[]{}));
    }
  }

  /**
   * Returns the first project whose last build result is "3", or null. Callers use a non-null
   * result to hold back the patch push.
   */
  private RelatedProjectInfo unBuildFinish(List<RelatedProjectInfo>  projectInfoList) {
    return projectInfoList.stream().filter(c -> "3".equals(c.getLastBuildResult())).findFirst().orElse(null);
  }

  /**
   * Loads the tree's data for the given modifier id and date range. Metadata, scripts, business
   * rules and converter rules are gathered first. Their app ids are collected, and the apps and
   * then their clouds are loaded. MetaPushTreeHelper builds the nodes. A failed metadata query is
   * reported and treated as null, while the other three sources are still used.
   */
  private void getAllData(String name, String modifyDateStart, String modifyDateEnd, TreeNode rootNode, TreeView treeView) {
    String isvCode = MetaDataOperationUtil.getIsv();
    List<MetaType> metaList;
    try {
      // 获取所有元数据基础信息
      metaList = MetaPushQueryHelper.loadMetaInfos(name, modifyDateStart, modifyDateEnd, isvCode);
    } catch (Exception ex) {
      logger.error("getPageInfo", ex);
      this.getView().showErrorNotification(ResManager.loadKDString("获取元数据信息失败。", "MetaPushPlugin_92", "dcs-dcsplat-formplugin", new Object[]{}));
      metaList = null;
    }
    // 获取所有金蝶脚本列表
    DynamicObject[] ksList = MetaDataOperationUtil.getKingdeeScript(name, modifyDateStart, modifyDateEnd, isvCode);
    // 获取bur规则数据
    DynamicObject[] burList = MetaDataOperationUtil.getBurData(name, modifyDateStart, modifyDateEnd, isvCode);
    // 获取转换规则列表
    CrDataInfo[] crList = MetaDataOperationUtil.getCrData(name, modifyDateStart, modifyDateEnd, isvCode);
    // 要是没查到元数据信息，直接返回
    if (metaList == null && ksList.length == 0 && burList.length == 0 && crList.length == 0) {
      // When every source is empty, the root is left without children. It is still cached and
      // expanded by fullMetaTreeView.
      return;
    }
    // 获取应用id列表
    // 元数据数据
    Set<String> appIds = new HashSet<>(1);
    if (metaList != null) {
      // The app ids from all four sources are merged into one set, so an app shared by several
      // items is loaded once.
      appIds.addAll(metaList.stream().map(MetaType::getAppId).collect(Collectors.toSet()));
    }
    // 脚本数据
    if (ksList != null && ksList.length > 0) {
      appIds.addAll(Arrays.stream(ksList).map(t -> t.getString("bizappid")).collect(Collectors.toSet()));
    }
    // bur规则数据
    if (burList.length > 0) {
      appIds.addAll(Arrays.stream(burList).map(t -> t.getString("bizappid.id")).collect(Collectors.toSet()));
    }
    if (crList.length > 0) {
      appIds.addAll(Arrays.stream(crList).map(CrDataInfo::getBizAppId).collect(Collectors.toSet()));
    }
    // 再基于应用id拿应用Name
    DynamicObject[] appList = MetaPushQueryHelper.loadAppInfosById(appIds, name, modifyDateStart, modifyDateEnd, isvCode);
    // 基于应用id拿可以拿到云id列表
    List<String> cloudIds = Arrays.stream(appList).map(c -> c.getString("bizcloud.id")).distinct().collect(Collectors.toList());
    // The form's "code" parameter is passed through to the tree builder unchanged.
    String viewCode = MetaOperationUtil.getExpParamValue(this.getView(), "code");
    // 基于云id获取云信息
    DynamicObject[] cloudList = MetaPushQueryHelper.loadCloudInfosById(cloudIds, name, modifyDateStart, modifyDateEnd, isvCode);
    MetaPushTreeHelper.fillTree(rootNode, treeView, isvCode, metaList, ksList, burList, crList, appList, cloudList, viewCode);
  }

  /**
   * Loads every user's id and name into the modifier combo and selects the current user, whose id
   * is also cached as "modifier". The id and name list is cached as "userlist" only when at least
   * one user was loaded; addEntity reads it to show modifier names.
   */
  private void getUserListToCombo() {
    DynamicObject[] userInfos = BusinessDataServiceHelper.load(
        "bos_user",
        "id,name",
        new QFilter[] { null });
    List<Map<String, Object>> userListMap = new ArrayList<>(1);
    ComboEdit comboEdit = this.getControl("cmbmodifor");
    List<ComboItem> comboItems = new ArrayList<>(10);
    long userId = RequestContext.get().getCurrUserId();
    for (DynamicObject user : userInfos) {
      ComboItem comboItem = new ComboItem();
      comboItem.setCaption(new LocaleString(user.getString("name")));
      comboItem.setValue(user.getString("id"));
      comboItems.add(comboItem);
      // The current user is selected only when their id appears in the loaded list. Otherwise the
      // modifier filter and cache stay unset.
      if (userId == user.getLong("id")) {
        this.getModel().setValue("cmbmodifor", userId);
        this.getView().getPageCache().put("modifier", String.valueOf(userId));
      }
      Map<String, Object> userMap = DynamicObjectUtil.serializeToMap(user);
      userMap.put("name", user.getString("name"));
      userListMap.add(userMap);
    }
    if (userInfos.length != 0) {
      this.getView().getPageCache().put("userlist", SerializationUtils.toJsonString(userListMap));
    }
    comboEdit.setComboItems(comboItems);
  }

  /**
   * Rebuilds the tree from scratch under a root with id "firstNode", using the cached filters. The
   * filled tree is serialized into "metanode" for treeNodeCheck and addEntity. The loading mask is
   * hidden in the finally block even if the query throws.
   */
  private void fullMetaTreeView() {
    this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍等。","MetaPushPlugin_83", "dcs-dcsplat-formplugin", new Object[]{})));
    try {
      TreeView treeView = this.getView().getControl("metatreeview");
      treeView.deleteAllNodes();
      TreeNode root = new TreeNode("", "firstNode", "root node");
      IPageCache cache = this.getView().getPageCache();
      String modifyDateStart = cache.get("modifydate_start");
      String modifyDateEnd = cache.get("modifydate_end");
      String modifier = cache.get("modifier");
      // 将rootNode添加到treeView
      treeView.addNode(root);
      this.getAllData(modifier, modifyDateStart, modifyDateEnd, root, treeView);
      // The tree is serialized after getAllData so that the cached copy includes every node's data
      // map.
      String treeStr = SerializationUtils.toJsonString(root);
      this.getView().getPageCache().put("metanode", treeStr);
      treeView.expand("firstNode");
    } finally {
      this.getView().hideLoading();
    }
  }

  /**
   * 选择补丁
   */
  private void selectPatch() {
    // Opens the patch picker with only the projects where the user is a confirmed member. When any
    // of those projects' last build result is "3", the picker is not opened; the polling starts
    // again and the user is told which project to wait for.
    List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(true);
    if (projectInfoList == null || projectInfoList.size() == 0) {
      this.jumpLoginForm(ResManager.loadKDString("未关联协同开发平台的项目或项目的关联状态为“待确认”。", "MetaPushPlugin_3", "dcs-dcsplat-formplugin", new Object[]{}));
      return;
    }
    String user = (String)this.getModel().getValue("gitlabuser");
    projectInfoList = projectInfoList.stream()
        .filter(c -> c.getMemberInfoList().stream().anyMatch(u -> u.getMemberEMail().equalsIgnoreCase(user) && "1".equals(u.getUserCheckStatus())))
        .collect(Collectors.toList());
    if (projectInfoList.size() == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("当前用户无发布权限。", "MetaPushPlugin_84", "dcs-dcsplat-formplugin", new Object[]{}));
      return;
    }
    RelatedProjectInfo unBuildFinishProject = this.unBuildFinish(projectInfoList);
    if (unBuildFinishProject == null) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("dcsplat_patchfromproject");
      showParameter.setCaption(ResManager.loadKDString("选择要推送的补丁", "MetaPushPlugin_81", "dcs-dcsplat-formplugin", new Object[]{}));
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      StyleCss styleCss = new StyleCss();
      showParameter.getOpenStyle().setInlineStyleCss(styleCss);
      // 当前用户是那些项目中的成员，就展示那些项目的补丁
      showParameter.setCustomParam("projectList", SerializationUtils.toJsonString(projectInfoList));
      RelateProject requestBody = MetaDataOperationUtil.getRequestBody(new RelateProject());
      showParameter.setCustomParam("requestBody", SerializationUtils.toJsonString(requestBody));
      showParameter.setCloseCallBack(new CloseCallBack(this, "SELECT_PATCH_CLOSE_CALLBACK"));
      this.getView().showForm(showParameter);
    } else {
      this.startCheckBuildFinish();
      this.getView().showTipNotification(String.format(ResManager.loadKDString("请先等待项目“%s”构建成功再推送天梯。", "MetaPushPlugin_82", "dcs-dcsplat-formplugin", new Object[]{}), unBuildFinishProject.getProjectName()));
    }
  }

  /**
   * 部分构建
   */
  private CustomApiResult<String> postPartBuild(Long projectId, List<MetaDataFileInfo> metadataFileList, Boolean buildCode, String version) {
    // Builds a partial-build request for one project on the branch currently in the combo. It asks
    // for metadata and code when buildCode is true, otherwise metadata only, and sets a build
    // version only when one is given. An exception is shown and null is returned.
    String branchView = (String) this.getModel().getValue("gitlabbranch");
    PartBuildVersionParam partBuildParam = new PartBuildVersionParam();
    if (buildCode) {
      partBuildParam.setBuildContent("partMetadataAndCode");
    } else {
      partBuildParam.setBuildContent("partMetadata");
    }
    partBuildParam.setProjectId(projectId);
    partBuildParam.setBranch(branchView);
    partBuildParam.setMetadataFileInfoList(metadataFileList);
    if (version != null) {
      partBuildParam.setBuildVersion(version);
    }
    MetaDataOperationUtil.getRequestBody(partBuildParam);
    try {
      return DcsApiRequestUtil.partBuildVersion(partBuildParam);
    } catch (Exception ex) {
      logger.error("PostPartBuild fail", ex);
      this.getView().showErrorNotification(ResManager.loadKDString("发起部分包构建异常：%s。", "MetaPushPlugin_79", "dcs-dcsplat-formplugin", new Object[]{ex.getMessage()}));
    }
    return null;
  }

  /**
   * 推送文件到gittag
   */
  private CustomApiResult<String> postPushToGit(Long projectId, List<MetaDataFileInfo> metadataFileList, String branch) {
    // Reports the files committed for one project on the given branch. An exception is shown and
    // null is returned, and the caller only logs a false status.
    PushMetaDataRequest pushToGitParam = new PushMetaDataRequest();
    pushToGitParam.setBranch(branch);
    pushToGitParam.setProjectId(projectId);
    pushToGitParam.setMetadataFileInfoList(metadataFileList);
    MetaDataOperationUtil.getRequestBody(pushToGitParam);
    try {
      return DcsApiRequestUtil.pushToGit(pushToGitParam);
    } catch (Exception ex) {
      logger.error("PostPartBuild fail", ex);
      this.getView().showErrorNotification(ResManager.loadKDString("发起部分包构建异常：%s。", "MetaPushPlugin_79", "dcs-dcsplat-formplugin", new Object[]{ex.getMessage()}));
    }
    return null;
  }

  /**
   * 根据云指定构建版本 datamode.xml
   *
   * @param fileCloudDatamodelPath
   * @param appNumber
   * @return
   */
  private String getAppVersionByXml(String fileCloudDatamodelPath, String cloudNumber, String appNumber) {
    // Returns the repository version folder for a cloud. It takes, in order, the per-cloud page
    // cache value (for example, "-versionXml" appended to the cloud number), then the "ver"
    // element of the cloud's datamodel.xml, then the app version from MetaOperationUtil. "1.5" is
    // returned when these give nothing or reading fails, and that default is never cached.
    try {
      String versionXmlKey = "-versionXml";
      String version = this.getView().getPageCache().get(cloudNumber + versionXmlKey);
      if (version != null && !version.isEmpty()) {
        return version;
      }
      File fileXml = new File(fileCloudDatamodelPath);
      if (fileXml.exists()) {
        SAXReader reader = new SAXReader();
        // External entities and external DTD loading are switched off, so parsing reads only the
        // file itself.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // 将解析的结果保存到Document对象中
        Document doc = reader.read(fileXml);
        // The path is read from the document node, so it matches a "ver" child of a root element
        // named "Package". A file without one returns "1.5" and caches nothing.
        Element nodes = (Element) doc.selectSingleNode("Package/ver");
        if (nodes != null) {
          this.getView().getPageCache().put(cloudNumber + versionXmlKey, nodes.getText());
          return nodes.getText();
        } else  {
          return "1.5";
        }
      } else {
        String ver = MetaOperationUtil.getAppVersion(appNumber);
        if (ver.isEmpty()) {
          return "1.5";
        }
        this.getView().getPageCache().put(cloudNumber + versionXmlKey, ver);
        return ver;
      }
    } catch (Exception ex) {
      logger.error("getAppVersionByXml", ex);
      return "1.5";
    }
  }
}
