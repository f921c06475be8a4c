/*
 * Saves the selected repository metadata and script rows of the "entryentity" grid into the
 * current data center, in two stages. Clicking "savetodb" runs clickSaveButton, which only
 * validates the selection and asks for a Yes/No confirmation. Answering Yes runs saveMetaToDb
 * through confirmCallBack. saveMetaToDb pulls the chosen git branch, skips rows that are not
 * allowed or are checked out, and deploys every other row through saveSingleMeta, which reads the
 * "cloudlist" page cache. Each saved row is restyled and reset, a per-number status log is sent,
 * and the numbers that failed are reported together.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ClientActions;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.DeployServiceFactory;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.gitfile.CloudGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.GitlabFile;
import kd.dcs.dcsplat.common.model.gitfile.MetaTypeEnum;
import kd.dcs.dcsplat.common.request.SendLogRequest;
import kd.dcs.dcsplat.common.response.CheckOutObject;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaOperationUtil;
import kd.dcs.dcsplat.common.utils.WarehouseUtil;

/**
 * @description: 将勾选的仓库元数据/脚本保存到数据中心
 */
public class WarehouseSavePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private final static Log logger = LogFactory.getLog(WarehouseSavePlugin.class);
    private static final String KEY_GITLABBRANCH = "gitlabbranch";
    /**
     * Check-result codes that allow a row to be saved. Code "2" is also counted as a warning, and
     * the confirm text describes it as a repository version lower than the data center.
     */
    private static final String[] allowTypeList = {"0", "2", "4"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeClick would never receive clicks from the save button.
        this.addClickListeners("savetodb");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // An empty key is ignored, and any key other than "savetodb" falls through the switch with
        // no effect.
        String itemKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        switch (itemKey) {
            case "savetodb":
                this.clickSaveButton();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // No, or closing the box, abandons the save. Only the callback id created in
        // clickSaveButton leads on to saveMetaToDb.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "savedboperation":
                this.saveMetaToDb();
                break;
            default:
                break;
        }
    }

    /**
     * Validation pass only: nothing is deployed here, and a single bad row blocks the whole
     * confirmation.
     */
    private void clickSaveButton() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择需要保存到数据中心的元数据与脚本。",
                                    "WarehouseSavePlugin_3", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        // index counts positions in the entry collection so they can be matched against the
        // selected row positions. finalIndex exists because the lambda needs an effectively final
        // value.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        int warnMetaCount = 0;
        int index = 0;
        for (DynamicObject dynamicObject : entrys) {
            int finalIndex = index;
            if (Arrays.stream(selectRows).anyMatch(i -> i == finalIndex)) {

                String checkResult = dynamicObject.getString("checkresult");

                // A null check result also fails this test, because equals(null) is false for
                // every allowed code. For example, with rows "0", "1", "2" and rows 0 and 2
                // selected, row 1 is never examined, row 2 raises warnMetaCount to 1, and the
                // warning text is shown.
                if (Arrays.stream(allowTypeList).noneMatch(t -> t.equals(checkResult))) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("勾选的元数据与脚本中存在禁止保存的元数据与脚本，请查看检查结果。",
                                            "WarehouseSavePlugin_0", "dcs-dcsplat-formplugin", new Object[0]));
                    return;
                }
                if ("2".equals(checkResult)) {
                    warnMetaCount++;
                }
            }
            index++;
        }


        // With no warning rows the plain question is shown; otherwise the count is substituted
        // into the localized template.
        String tipText;
        if (warnMetaCount == 0) {
            tipText = ResManager.loadKDString("是否将已勾选的元数据与脚本保存到当前数据中心？",
                    "WarehouseSavePlugin_1", "dcs-dcsplat-formplugin", new Object[0]);
        } else {
            tipText = String
                    .format(ResManager.loadKDString("%1$s条仓库元数据的版本低于数据中心，是否继续保存？",
                            "WarehouseSavePlugin_2", "dcs-dcsplat-formplugin", new Object[0]), warnMetaCount);
        }


        // The callback id must match the case in confirmCallBack, or the Yes answer does nothing.
        ConfirmCallBackListener confirmCallBackListenerSaveDB = new ConfirmCallBackListener("savedboperation", this);
        this.getView()
                .showConfirm(tipText, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListenerSaveDB);
    }

    private void saveMetaToDb() {

        try {
            // Maps each row number that reached saveSingleMeta to its outcome. Rows skipped by the
            // code or checkout tests get no entry, and a duplicate number keeps only its last
            // outcome.
            Map<String, Object> metaSaveStatus = new HashMap<>(1);
            String gitBranchName = (String) this.getModel().getValue(KEY_GITLABBRANCH);
            String projectNumber = (String) this.getModel().getValue("projectinfo");
            // A non-null result is an error message: it is shown, and nothing is saved or logged.
            // Null means the pull succeeded.
            String result = MetaDataOperationUtil.pullGit(gitBranchName, projectNumber);
            if (result != null) {
                this.getView().showErrorNotification(result);
                return;
            }

            EntryGrid entrygrid = this.getControl("entryentity");

            // 获取选中的行引用
            int[] selectRows = entrygrid.getSelectRows();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            List<String> failMetaNumberList = new ArrayList<>(0);

            // 获取元数据检出情况
            List<CheckOutObject> checkOutObjectList = WarehouseUtil.getCheckOutObjectList(projectNumber);
            for (int index = 0; index < entrys.size(); index++) {
                int finalIndex = index;
                if (Arrays.stream(selectRows).anyMatch(i -> i == finalIndex)) {
                    logger.info(
                            "开始保存元数据：" + index + "-" + entrys.get(index).getString("number"));

                    String number = entrys.get(index).getString("number");
                    String resultCheck = entrys.get(index).getString("checkresult");

                    // The check result is tested again here because the confirmation step does not
                    // save anything; a row that fails counts as a failure rather than aborting the
                    // loop.
                    if (Arrays.stream(allowTypeList).noneMatch(t -> t.equals(resultCheck))) {
                        failMetaNumberList.add(number);
                        continue;
                    }

                    // A row is skipped as a failure when the project has a checkout entry of type
                    // "meta" with the same number.
                    if (checkOutObjectList.stream().anyMatch(c -> "meta".equals(c.getMetaType()) && c.getNumber().equals(number))) {
                        failMetaNumberList.add(number);
                        continue;
                    }

                    // A deployment failure is recorded in both the failure list and the status
                    // map, and the remaining rows still go ahead.
                    if (!saveSingleMeta(entrys.get(index), index)) {
                        failMetaNumberList.add(number);
                        metaSaveStatus.put(number, false);
                        continue;
                    }
                    metaSaveStatus.put(number, true);
                    // A saved row gets a white background and black text, and its check result
                    // becomes "0", so a later save treats it as allowed without a warning.
                    List<Integer> rowList = new ArrayList<>(1);
                    rowList.add(finalIndex);
                    changeEntityColor("#FFFFFF", "#000000", rowList);
                    getModel().setValue("checkresult", "0", finalIndex);
                }
            }
            // The status log is sent after the loop whether or not any row succeeded, with the
            // status map serialized as JSON.
            SendLogRequest sendLogRequest = MetaDataOperationUtil.getRequestBody(new SendLogRequest());
            sendLogRequest.setMethod("saveMetaToDb");
            sendLogRequest.setRequestParam(SerializationUtils.toJsonString(metaSaveStatus));
            DcsApiRequestUtil.sendLog(sendLogRequest);

            // On partial failure the failed numbers are joined with "、" into the message.
            if (failMetaNumberList.size() == 0) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("保存成功。",
                                "WarehouseSavePlugin_4", "dcs-dcsplat-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showTipNotification(String
                                .format(ResManager.loadKDString("保存完成，其中“%1$s”保存失败",
                                        "WarehouseSavePlugin_5", "dcs-dcsplat-formplugin", new Object[0]),
                                        String.join("、", failMetaNumberList)
                                ));
            }
        } catch (Exception ex) {
            // An exception from the pull, the checkout lookup or the log request ends the loop
            // early. Rows already saved keep their new value and style, and only the exception
            // message is shown.
            logger.error("pushMetaToDB", ex);
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s。",
                            "WarehouseSavePlugin_6", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * @description: 修改表格行样式
     */
    private void changeEntityColor(String backColor, String foreColor, List<Integer> rowList) {
        // A null colour leaves that attribute unset. The builder is styled, built and then sent to
        // the "entryentity" control through the client proxy.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        rowStyleBuilder.setRows(rowList.stream().mapToInt(Integer::intValue).toArray());
        if (backColor != null) {
            rowStyleBuilder.setBackColor(backColor);
        }
        if (foreColor != null) {
            rowStyleBuilder.setForeColor(foreColor);
        }
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        rowStyleBuilder.invokeControlMethod(proxy, "entryentity");
    }

    /**
     * Deploys one row's files and returns false instead of throwing, so saveMetaToDb can carry on
     * with the other rows. The row's "metatype" must be the exact name of a MetaTypeEnum constant,
     * otherwise valueOf throws and the result is false.
     */
    private boolean saveSingleMeta(DynamicObject currentData, int index) {
        try {
            List<String> formIds = new ArrayList<>(1);
            // The file list comes from the JSON cached under "cloudlist" and is looked up by
            // number and meta type.
            List<CloudGitInfo> cloudGitList = SerializationUtils
                    .fromJsonStringToList(getView().getPageCache().get("cloudlist"), CloudGitInfo.class);
            String number = currentData.getString("number");
            String metaType = currentData.getString("metatype");
            List<GitlabFile> metaDataGitInfoList = new ArrayList<>(1);
            GitlabFile metaDataGitInfo = WarehouseUtil
                    .findMetaDataFromCloudList(cloudGitList, number, Enum.valueOf(MetaTypeEnum.class, metaType));
            metaDataGitInfoList.add(metaDataGitInfo);
            // Language files follow the main file, so the main file is deployed first.
            if (metaDataGitInfo.getLangFileList() != null) {
                metaDataGitInfoList.addAll(metaDataGitInfo.getLangFileList());
            }
            for (GitlabFile addMeta : metaDataGitInfoList) {
                logger.info("保存文件：" + addMeta.getName());
                // 脚本单独保存
                if (addMeta.getMetaType() == MetaTypeEnum.KSC) {

                    Path kscFullPath = Paths.get(addMeta.getFullFileName());
                    byte[] kscContent = Files.readAllBytes(kscFullPath);
                    return deployMetadataFile(number + ".ksc", kscContent);

                }

                File path = new File(addMeta.getFullFileName());
                String content = MetaOperationUtil.getContent(path);
                // METADATA files also have their runtime metadata rebuilt by file id. A file with
                // no meta type is deployed as ordinary metadata, and any other type is read but
                // not deployed.
                if (addMeta.getMetaType() != null) {
                    switch (addMeta.getMetaType()) {
                        case METADATA:
                            MetadataDao.deployMetadata(content, null, null);
                            MetadataDao.rebuildRuntimeMetaById(addMeta.getId());
                            formIds.add(metaDataGitInfo.getId());
                            break;
                        case CLOUD:
                            MetadataDao.deployCloud(content);
                            break;
                        case APP:
                            MetadataDao.deployAppMetadata(content, null);
                            break;
                        default:
                            break;
                    }
                } else {
                    MetadataDao.deployMetadata(content, null, null);
                }
            }
            // formIds holds the main file's id once per METADATA file that was deployed, and may
            // be empty.
            MetadataDao.clearSubRuntimeMeta(formIds);

            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            // The operator name comes from the cached GitLab login and is used only in the log
            // line.
            logger.info(
                    "操作:" + "保存到数据中心。\r\n操作人:" + gitLabLoginInfo.getUser() + "\r\n操作元数据:" + number);
            // Copying the git modification value into the database column of the same row records
            // that the data center now matches the repository.
            String gitDate = (String) this.getModel().getValue("gitmodifydateuser", index);
            this.getModel().setValue("dbmodifydatauser", gitDate, index);
            return true;
        } catch (Exception ex) {
            // Any failure while reading, parsing or deploying is logged and turned into false.
            logger.error("saveAllEntity", ex);
            return false;
        }
    }

    private static boolean deployMetadataFile(String fileName, byte[] content) {
        // The deploy service is chosen from the file name. A missing service, a null result or an
        // unsuccessful result all give false.
        IMetadataDeployService metadataDeployService = DeployServiceFactory.getService(fileName);
        if (metadataDeployService != null) {
            MetadataDeployFile deployFile = new MetadataDeployFile();
            deployFile.setContentBytes(content);
            deployFile.setFileName(fileName);
            List<MetadataDeployFile> deployFileList = new ArrayList<>(1);
            deployFileList.add(deployFile);
            MetadataDeployResult metaDeployResult = metadataDeployService.deploy(deployFileList);
            if (metaDeployResult != null && metaDeployResult.isSuccess()) {
                return true;
            }
        }
        return false;
    }

}
