/*
 * Form plugin for a dialog that collects SQL script attachments, the application they belong to
 * and a script type, checks them, and passes the result back to the calling form. registerListener
 * wires up the listeners. beforeBindData fills the script-type list and adds the pre-insert option
 * unless a custom setting turns it off. The application picker is limited to the current ISV's
 * applications. Pressing OK runs confirm, which checks the inputs, then each file's name and
 * content, and only when everything passes returns a map to the parent view and closes the dialog.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.dcs.dcsplat.common.request.GetCustomValueRequest;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

/**
 * The plugin is its own click, upload and F7 listener, so every event registered in
 * registerListener arrives at this one instance.
 */
public class UploadSqlPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {


    /**
     * Key sent to the custom-value service to fetch the content pattern that uploaded scripts are
     * screened against.
     */
    private static final String SQL_REGEX = "sql_regex";
    /**
     * Key of the custom setting that decides whether the pre-insert script type is offered in the
     * type list.
     */
    private static final String ENABLE_PREINSDATA = "enable_preinsdata";

    private static final String SQLATTACHMENT = "sqlattachment";

    private static final String BELONGAPPID = "belongappid";

    private static final String SQLTYPE = "sqltype";

    private static final String CONFIRMUPLOADSQL = "confirm_upload_sql";


    private static final String KEY_SQL_TYPE = "sqltype";


    /**
     * A file name must be one or more letters, digits, underscores or dots. For example,
     * "init_table.sql" passes, while "init-table.sql" or a name with a space fails.
     */
    private static final String sqlNameRegex = "^[a-zA-Z0-9_.]+$";

    /**
     * Registers three hooks: the OK button click, upload events on the attachment panel, and the
     * F7 hook on the application field.
     */
    @Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
		AttachmentPanel sqlpanel =  this.getView().getControl("sqlattachment");
		sqlpanel.addUploadListener(this);
		//添加F7选择框事件
        BasedataEdit belongApp = this.getControl(BELONGAPPID);
        belongApp.addBeforeF7SelectListener(this);
	}

    /**
     * Replaces the script-type options before data is bound. The combo offers "dbschema" and, when
     * enablePreinsdata allows it, "preinsdata". The field then defaults to "dbschema", so the type
     * check in confirm only fails if the user clears it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        ComboEdit comboEdit = this.getControl(SQLTYPE);
        List<ComboItem> comboItems = new ArrayList<>(2);
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("建表脚本", "UploadSqlPlugin_8", "dcs-dcsplat-formplugin")));
        comboItem.setValue("dbschema");
        comboItems.add(comboItem);
        if (enablePreinsdata()) {
            ComboItem comboItemPre = new ComboItem();
            comboItemPre.setCaption(new LocaleString(ResManager.loadKDString("预置脚本", "UploadSqlPlugin_9", "dcs-dcsplat-formplugin")));
            comboItemPre.setValue("preinsdata");
            comboItems.add(comboItemPre);
        }
        comboEdit.setComboItems(comboItems);
        this.getModel().setValue(KEY_SQL_TYPE,"dbschema");
    }

	//F7选择框事件
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //面板属性
        Control control = (Control)beforeF7SelectEvent.getSource();
        //面板标识
        String key = control.getKey();
        // Only the application field gets the filter, which narrows its candidates to applications
        // whose number belongs to the current ISV.
        if (StringUtils.equalsIgnoreCase(BELONGAPPID, key)) {
            List<String> isvAppNumberList = this.getIsvAppNumbers();
            QFilter filter = new QFilter("number", "in", isvAppNumberList);
            beforeF7SelectEvent.addCustomQFilter(filter);
        }
    }

    /**
     * Queries every dev-portal business application whose isv equals the current ISV code and
     * returns only their numbers, which beforeF7Select uses in an "in" filter.
     */
    private List<String> getIsvAppNumbers() {
        String isvCode = MetaDataOperationUtil.getIsv();
        String selectFields = "id, number";
        QFilter isvFilter = new QFilter("isv","=", isvCode);
        DynamicObjectCollection extAppColl = ORM.create().query("bos_devportal_bizapp", selectFields, isvFilter.toArray());
        return extAppColl.stream().map(c -> c.getString("number")).collect(Collectors.toList());
    }
        
	/**
	 * Only the "btnok" key, compared case-insensitively, triggers confirm. Any other source is
	 * ignored.
	 */
	@Override
	public void click(EventObject evt) {
		//根据标识进行判断 
		if(((Control)evt.getSource()).getKey().equalsIgnoreCase("btnok")) {
		    this.confirm();
        }
	}

    /**
     * Checks run in a fixed order and stop at the first failure with a tip: application selected,
     * type chosen, at least one attachment, all file names valid, then all contents valid. Data
     * goes to the parent only when every check passes.
     */
    private void confirm() {
        DynamicObject bizAppObj = (DynamicObject)this.getModel().getValue(BELONGAPPID);
        String sqlType = (String)this.getModel().getValue(SQLTYPE);
        if(StringUtils.isBlank(bizAppObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择脚本所属应用。", "UploadSqlPlugin_0", "dcs-dcsplat-formplugin"));
        }
        else if(StringUtils.isBlank(sqlType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择脚本类型。", "UploadSqlPlugin_1", "dcs-dcsplat-formplugin"));
        }
        else {
            AttachmentPanel sqlpanel =  this.getView().getControl("sqlattachment");
            List<Map<String,Object>> attachmentList = sqlpanel.getAttachmentData();
            // 判断是否上传了sql文件
            if(attachmentList == null || attachmentList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传需要构建的脚本文件", "UploadSqlPlugin_2", "dcs-dcsplat-formplugin"));
            }
            else {
                // The pattern is fetched once per confirmation and reused for every file. It is
                // null when the service call fails or returns no data.
                String sqlRegex = getSqlRegex();
                // 检查脚本文件名称，同时扫描脚本内容是否存在禁止的动作，若存在，应该提示用户手工修改
                StringBuilder violatSqlNameList = new StringBuilder();
                StringBuilder violatSqlContentList = new StringBuilder();
                for(Map<String,Object> attachmentFile : attachmentList) {
                    String sqlName = (String)attachmentFile.get("name");
                    String sqlUrl = (String)attachmentFile.get("url");
                    try {
                        // 检查sql名称是否符合已约定的标准：只允许大小写字母、数字，加“_”和“.” 组合，特殊字符一律不允许。
                        if (!MetaDataOperationUtil.checkSqlByRegex(sqlName, sqlNameRegex)) {
                            violatSqlNameList.append(sqlName).append("、");
                            continue;
                        }
                        // 扫描动作，存在指定动作将标记
                        String sqlFileContent = getSqlFileContent(sqlUrl);
                        // When the content check returns false, the file is marked. For example,
                        // failing files "a.sql" and "b.sql" build the text "a.sql、b.sql、".
                        if (!MetaDataOperationUtil.checkSqlByRegex(sqlFileContent, sqlRegex)) {
                            violatSqlContentList.append(sqlName).append("、");
                        }
                    } catch (IOException e) {
                        // A read failure aborts the whole confirmation with an unchecked exception
                        // instead of being reported for that file alone.
                        throw new RuntimeException(e);
                    }
                    
                }
                // Name violations are reported before content violations, so content problems show
                // only once every name is valid. Deleting the last character drops the trailing
                // "、", turning "a.sql、b.sql、" into "a.sql、b.sql".
                if (violatSqlNameList.length() != 0) {
                    violatSqlNameList.delete(violatSqlNameList.length() - 1, violatSqlNameList.length());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("文件“%1$s”名称不符合规范，仅允许使用字母、数字与下划线的组合。","UploadSqlPlugin_3", "dcs-dcsplat-formplugin"), violatSqlNameList));
                    return;
                }
                if (violatSqlContentList.length() != 0) {
                    // Same trimming of the trailing separator before the file list goes into the
                    // message.
                    violatSqlContentList.delete(violatSqlContentList.length() - 1, violatSqlContentList.length());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("文件“%1$s”内存在禁止上传的SQL内容，请修改后再上传。", "UploadSqlPlugin_4", "dcs-dcsplat-formplugin"), violatSqlContentList));
                    return;
                }

                this.setSqlInfoToParent(attachmentList);
            }
        }

    }

    /**
     * Reads the application and type again from the model and packs them with the attachment list,
     * whose entries carry the "name" and "url" used above. The map is returned to the parent
     * before the dialog closes, so the parent receives it.
     */
    private void setSqlInfoToParent(List<Map<String,Object>> attachmentList) {
        DynamicObject bizAppObj = (DynamicObject)this.getModel().getValue(BELONGAPPID);
        String sqlType = (String)this.getModel().getValue(SQLTYPE);
        Map<String,Object> returnMap = new HashMap<>(1);
        returnMap.put("belongappnumber", bizAppObj.getString("number"));
        // The cloud number is read through the application's bizcloud reference using a dotted
        // property path.
        returnMap.put("belongcloudnumber", bizAppObj.getString("bizcloud.number"));
        returnMap.put("dbroute",bizAppObj.getString("dbroute"));
        returnMap.put("urlinfo",attachmentList);
        returnMap.put("sqlType", sqlType);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    /**
     * 读取附件的文件内容
     * @param sqlUrl
     * @return
     * @throws IOException
     */
    String getSqlFileContent(String sqlUrl) throws IOException {
        return AppPackageUtil.readFileContent(sqlUrl);
    }

    /**
     * Asks the custom-value service for SQL_REGEX and parses the returned JSON into a string. Any
     * exception, failed status or missing data yields null.
     */
    String getSqlRegex() {
        try {
            GetCustomValueRequest request = new GetCustomValueRequest();
            request.setKey(SQL_REGEX);
            CustomApiResult<String> result = DcsApiRequestUtil.getCustomValue(request);
            if (result.isStatus() && result.getData() != null) {
                return JSON.parseObject(result.getData(), String.class);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Returns true by default. The pre-insert type is hidden only when the service succeeds with
     * data that parses to something other than "1". Errors, a failed status or missing data all
     * keep the option.
     */
    boolean enablePreinsdata() {
        try {
            GetCustomValueRequest request = new GetCustomValueRequest();
            request.setKey(ENABLE_PREINSDATA);
            CustomApiResult<String> result = DcsApiRequestUtil.getCustomValue(request);
            if (result.isStatus() && result.getData() != null) {
                return "1".equals(JSON.parseObject(result.getData(), String.class));
            }
        } catch (Exception ignore) {
        }
        return true;
    }
}
