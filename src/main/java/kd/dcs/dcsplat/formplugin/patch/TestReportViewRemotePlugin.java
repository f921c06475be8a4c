/*
 * Drives a report viewer page for one project: on creation it reads the project, test report and
 * build result ids from the show parameters, then fills a tips label from a system-config call,
 * embeds the test report form, and loads exception review records from a remote exception-info
 * call into an entry grid. The same exception response decides whether the embedded report or a
 * lock label is visible, and whether the unlock button appears. Later clicks acknowledge the
 * selected record, reveal the unlock contact, reload the grid with every review record, or open a
 * record's report in a new tab. These handlers share state only through the page cache keys
 * "projectId" and "unlockContact" and through hidden id fields on each grid row.
 */
package kd.dcs.dcsplat.formplugin.patch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.common.request.AcknowledgeApiRequest;
import kd.dcs.dcsplat.common.request.RelateProject;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试报告查看表单插件（远程接口版）
 * 功能：
 * 1. 查看测试报告
 * 2. 异常记录以分录显示
 * 3. 已知晓按钮调用接口记录复检信息
 * 4. 分录中显示测试报告编号和推送时间
 * 5. 展开查看按钮加载所有复检记录
 * 6. 解锁逻辑：
 *    - 异常锁定时显示解锁按钮
 *    - 点解锁按钮隐藏解锁按钮，显示解锁内容，并自动填充联系人信息
 */
public class TestReportViewRemotePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(TestReportViewRemotePlugin.class);

    // 表单控件Key
    private static final String KEY_TESTREPORT_FORM = "testreport";
    /**
     * Panel whose visibility is toggled against the lock label; exactly one of the two is shown
     * once exception data has loaded.
     */
    private static final String KEY_TESTREPORT_CONTAINER = "testreportview";
    /**
     * Its right panel is collapsed when the exception response has neither a positive count nor
     * any list rows.
     */
    private static final String KEY_EXCEPTION_SPLIT_CONTAINER = "splitcontainerap"; // 异常复检记录分栏容器
    private static final String KEY_LOCK_LABEL = "lock";
    private static final String KEY_UNLOCK_CONTENT = "unlockcontent";
    /** 按钮key */
    private static final String BTN_KNOW = "know";
    private static final String BTN_UNLOCK = "unlock";
    private static final String BTN_SHOW_KNOW = "showknow"; // 展开查看按钮

    // 字段标识
    private static final String FIELD_EXCEPTION_COUNT = "exceptioncount"; // 异常(push)记录次数
    /**
     * Display-only value copied from the exception-info response; the lock decision itself uses
     * the response's abnormalLock flag, not a comparison done here.
     */
    private static final String FIELD_ABNORMAL_LOCK_THRESHOLD = "abnormallockthreshold"; // 异常锁定记录阈值
    // 分录标识
    private static final String ENTITY_EXCEPTION_LIST = "exceptionlist";
    private static final String ENTRY_FIELD_BILL_NO = "billno";
    private static final String ENTRY_FIELD_TEST_REPORT_NUMBER = "testreportnumber"; // 测试报告编号
    private static final String ENTRY_FIELD_PUSH_TIME = "pushtime";
    private static final String ENTRY_FIELD_STATUS = "status";
    private static final String ENTRY_FIELD_RECTIFICATION_OPINION = "rectificationopinion";
    /**
     * This field and the next two are filled from each record's ids; the hyperlink handler and the
     * acknowledge call read them back by row index.
     */
    private static final String ENTRY_FIELD_TEST_REPORT_ID = "testreportid"; // 测试报告ID
    private static final String ENTRY_FIELD_BUILD_RESULT_ID = "buildresultid"; // 构建结果ID
    private static final String ENTRY_FIELD_REVIEW_ID = "reviewid"; // 复检记录ID
    private static final String ENTRY_FIELD_IS_ACKNOW = "isacknow"; // 是否已知晓

    // tips标签相关
    private static final String KEY_TIPS_CONTAINER = "tips";
    private static final String KEY_TIP = "tip";

    /** 页面缓存 */
    private static final String CACHE_PROJECT_ID = "projectId";
    /**
     * Form embedded into the KEY_TESTREPORT_FORM container when the page is created.
     */
    private static final String TEST_REPORT_FORM_ID = "dcsplat_testreport";

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three button keys are routed to click, which dispatches on the button key.
        this.addClickListeners(BTN_KNOW, BTN_UNLOCK, BTN_SHOW_KNOW);

        // 注册分录超链接监听
        EntryGrid entryGrid = this.getView().getControl(ENTITY_EXCEPTION_LIST);
        // Sends hyperlink clicks on grid cells to hyperLinkClick, where only the test report
        // number column is acted on.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 新建数据后初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取表单参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // With no show parameter there are no ids to read, so the page keeps its designer
        // defaults.
        if (showParameter == null) {
            return;
        }

        // 获取传入的参数 - 使用 MetaDataOperationUtil 安全获取
        Long projectId = MetaDataOperationUtil.getAsLong(showParameter.getCustomParam("projectId"));
        Long testReportId = MetaDataOperationUtil.getAsLong(showParameter.getCustomParam("testReportId"));
        Long buildResultId = MetaDataOperationUtil.getAsLong(showParameter.getCustomParam("buildResultId"));

            // All loading depends on a project id; without it nothing is cached, so the show-all
            // and hyperlink handlers later stop at their empty-cache checks.
            if (projectId != null) {
                // 保存参数到页面缓存，供后续接口调用使用
                this.getPageCache().put(CACHE_PROJECT_ID, projectId.toString());

                // 通过接口获取系统配置（填充 tips 标签）
                initTipsByApi(projectId);

                // 显示测试报告表单
                showTestReportForm(projectId, buildResultId);

                // 加载异常记录数据（通过远程接口）
                loadExceptionDataByApi(projectId, testReportId);
            }
    }

    /**
     * 通过接口初始化系统配置（填充 tips 标签）
     * @param projectId 项目ID
     */
    private void initTipsByApi(Long projectId) {
        try {
            // 构建请求对象
            RelateProject request = new RelateProject();
            // 初始化请求体和header
            MetaDataOperationUtil.getRequestBody(request);
            // The project id is set after the body helper runs, so that helper cannot overwrite
            // it.
            request.setProjectId(projectId);

            // 调用接口获取系统配置
            CustomApiResult<String> result = DcsApiRequestUtil.getSystemConfig(request);

            // 检查响应状态
            if (!result.isStatus() || StringUtils.isEmpty(result.getData())) {
                // 接口调用失败或返回空，隐藏 tips 标签
                this.getView().setVisible(false, KEY_TIPS_CONTAINER);
                // Each early return here hides the tips container and skips caching the unlock
                // contact, so the unlock button later shows the content field without prefilled
                // text.
                return;
            }

            // 解析接口返回的 JSON 数据（只解析配置数据，不需要 exceptionList）
            JSONObject responseData = JSONObject.parseObject(result.getData());
            if (responseData == null) {
                this.getView().setVisible(false, KEY_TIPS_CONTAINER);
                return;
            }

            // 设置 Tips 内容(系统配置接口返回)
            String tips = responseData.getString("tips");
            // Blank tips also end the method before unlockContact is read, so a contact is cached
            // only when tips text exists.
            if (StringUtils.isEmpty(tips)) {
                this.getView().setVisible(false, KEY_TIPS_CONTAINER);
                return;
            }
            // 处理转义字符：将 \n 转换为实际的换行符
            String formattedTips = tips.replace("\\n", "\n");
            // The replace above turns the two-character sequence backslash plus n into a real line
            // break, e.g. "line1\\nline2" becomes two lines in the label.
            this.getModel().setValue(KEY_TIP, formattedTips);

            // 设置联系人信息（用于解锁时填充）
            String unlockContact = responseData.getString("unlockContact");
            if (StringUtils.isNotEmpty(unlockContact)) {
                // Read back by the unlock branch of click; nothing is stored when the value is
                // blank.
                this.getPageCache().put("unlockContact", unlockContact);
            }

        } catch (Exception e) {
            // Any failure, including JSON parse errors, ends with the tips container hidden
            // instead of propagating out of page creation.
            log.error("通过接口获取系统配置失败", e);
            // 出错时隐藏 Tips 标签
            this.getView().setVisible(false, KEY_TIPS_CONTAINER);
        }
    }

    /**
     * 通过接口加载异常记录数据
     * 调用 getExceptionInfo 接口，返回：
     * - exceptionCount: 异常记录总数
     * - abnormalLockThreshold: 异常锁定阈值
     * - exceptionList: 异常复检记录列表
     * - abnormalLock: 是否异常锁定
     *
     * @param projectId       项目ID
     * @param testReportId    测试报告ID（可为null）
     */
    private void loadExceptionDataByApi(Long projectId, Long testReportId) {
        try {
            // 构建请求对象
            RelateProject request = new RelateProject();
            // 初始化请求体和header
            MetaDataOperationUtil.getRequestBody(request);
            request.setProjectId(projectId);

            // 调用接口获取异常复检信息
            CustomApiResult<String> result = DcsApiRequestUtil.getExceptionInfo(request);

            // 检查响应状态
            if (!result.isStatus() || StringUtils.isEmpty(result.getData())) {
                // On this failure nothing on the page is changed: counts, grid, split panel and
                // lock visibility stay as the form defined them.
                this.getView().showErrorNotification(ResManager.loadKDString("获取异常复检信息失败：接口返回为空", "TestReportViewRemotePlugin_0", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }

            // 解析接口返回的完整 JSON 数据
            JSONObject responseData = JSONObject.parseObject(result.getData());
            if (responseData == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取异常复检信息失败：接口返回为空", "TestReportViewRemotePlugin_0", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }

            // 获取异常记录次数
            int exceptionCount = responseData.getIntValue("exceptionCount");

            // 获取异常阈值
            int abnormalLockThreshold = responseData.getIntValue("abnormalLockThreshold");

            // 获取是否触发异常锁定
            boolean isAbnormalLock = responseData.getBooleanValue("abnormalLock");

            // 获取管控功能是否开启
            boolean isFeatureEnabled = responseData.getBooleanValue("featureEnabled");

            // fastjson's getIntValue and getBooleanValue yield 0 and false for absent keys, so a
            // response lacking these fields behaves as unlocked with no exceptions.
            log.info("loadExceptionDataByApi >> projectId: {}, exceptionCount: {}, abnormalLockThreshold: {}, isAbnormalLock: {}, isFeatureEnabled: {}",
                    projectId, exceptionCount, abnormalLockThreshold, isAbnormalLock, isFeatureEnabled);

            // 设置异常计数
            this.getModel().setValue(FIELD_EXCEPTION_COUNT, exceptionCount);

            // 设置异常锁定阈值
            this.getModel().setValue(FIELD_ABNORMAL_LOCK_THRESHOLD, abnormalLockThreshold);

            // 解析 exceptionList
            JSONArray exceptionListJson = responseData.getJSONArray("exceptionList");
            // A missing or empty exceptionList becomes an empty list, which fillReviewEntryData
            // treats as a request to clear the grid.
            List<Map<String, Object>> exceptionList = parseReviewList(exceptionListJson);

            // 填充异常复检记录分录
            fillReviewEntryData(exceptionList);

            // 控制异常复检记录分栏的展开/合并状态
            SplitContainer splitContainer = this.getControl(KEY_EXCEPTION_SPLIT_CONTAINER);
            // Example: exceptionCount 0 with two list rows gives true and the right panel is
            // shown; count 0 and an empty list give false and it is collapsed.
            boolean hasExceptionData = exceptionCount > 0 || (exceptionList != null && !exceptionList.isEmpty());
            // 有异常记录数据时展开，无数据时收起右侧面板
            splitContainer.hidePanel(SplitDirection.right, !hasExceptionData);

            // 控制按钮和控件显示
            // 只有异常锁定时才显示解锁按钮
            this.getView().setVisible(isAbnormalLock, BTN_UNLOCK);
            // 默认隐藏解锁内容
            this.getView().setVisible(false, KEY_UNLOCK_CONTENT);

            // 控制测试报告容器和锁定标签的显示
            // 只有当管控功能开启（featureEnabled=true）且触发异常锁定且测试报告ID为空时，才显示锁定标签
            log.info("loadExceptionDataByApi >> 判断条件: isFeatureEnabled={}, isAbnormalLock={}, testReportId={}, 结果: {}",
                    isFeatureEnabled, isAbnormalLock, testReportId,
                    (isFeatureEnabled && isAbnormalLock && (testReportId == null || testReportId <= 0)));
            // Example: featureEnabled true, abnormalLock true and testReportId null or 0 hide the
            // report and show the lock label; the same flags with testReportId 42 keep the report
            // visible.
            if (isFeatureEnabled && isAbnormalLock && (testReportId == null || testReportId <= 0)) {
                this.getView().setVisible(false, KEY_TESTREPORT_CONTAINER);
                this.getView().setVisible(true, KEY_LOCK_LABEL);
            } else {
                this.getView().setVisible(true, KEY_TESTREPORT_CONTAINER);
                this.getView().setVisible(false, KEY_LOCK_LABEL);
            }

            // Pushes the model values and entry rows set above to the client in one refresh.
            this.getView().updateView();

        } catch (Exception ex) {
            log.error("通过接口加载异常记录数据失败，projectId：{}", projectId, ex);
            // The localized template has one %s slot, filled with the exception message.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("加载异常记录数据失败：%s", "TestReportViewRemotePlugin_14", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Button controls are dispatched; other click sources registered on this form are
        // ignored here.
        if (!(evt.getSource() instanceof Button)) {
            return;
        }
        Button button = (Button) evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            case BTN_KNOW:
                // 已知晓按钮点击
                doAcknowledgeByApi();
                break;
            case BTN_UNLOCK:
                // 解锁按钮点击
                String unlockContact = this.getPageCache().get("unlockContact");
                if (StringUtils.isNotEmpty(unlockContact)) {
                    this.getModel().setValue(KEY_UNLOCK_CONTENT, unlockContact);
                }
                // 显示解锁内容输入框
                this.getView().setVisible(true, KEY_UNLOCK_CONTENT);
                // 隐藏解锁按钮
                this.getView().setVisible(false, BTN_UNLOCK);
                break;
            case BTN_SHOW_KNOW:
                // 展开查看按钮点击，加载所有复检记录
                doShowAllReviewListByApi();
                break;
            default:
                break;
        }
    }

    /**
     * 调用已知晓接口记录复检信息
     */
    private void doAcknowledgeByApi() {
        // 检查是否选中了异常记录
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTITY_EXCEPTION_LIST);
        int rowCount = this.getModel().getEntryRowCount(ENTITY_EXCEPTION_LIST);
        // Rejects an empty grid and any current row index outside 0 to rowCount minus 1 before row
        // values are read.
        if (rowCount <= 0 || rowIndex < 0 || rowIndex >= rowCount) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条异常记录", "TestReportViewRemotePlugin_2", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }

        // 检查是否已知晓
        Boolean isAcknow = Boolean.parseBoolean(this.getModel().getValue(ENTRY_FIELD_IS_ACKNOW, rowIndex).toString());
        // The flag was written as a boolean by fillReviewEntryData or by a previous successful
        // acknowledge, so an already acknowledged row is not sent again.
        if (isAcknow != null && isAcknow) {
            this.getView().showTipNotification(ResManager.loadKDString("该记录已知晓", "TestReportViewRemotePlugin_3", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }

        // 获取复检记录ID
        Object reviewIdObj = this.getModel().getValue(ENTRY_FIELD_REVIEW_ID, rowIndex);
        if (reviewIdObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("复检记录ID为空", "TestReportViewRemotePlugin_4", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        Long reviewId = Long.parseLong(reviewIdObj.toString());

        // Zero and negative ids count as missing, the same as a null field.
        if (reviewId <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("复检记录ID为空", "TestReportViewRemotePlugin_4", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }

        try {
            // 构建请求对象
            AcknowledgeApiRequest request = new AcknowledgeApiRequest();
            // 初始化请求体和header
            MetaDataOperationUtil.getRequestBody(request);

            // 设置项目ID（从缓存中获取）
            String projectIdStr = this.getPageCache().get(CACHE_PROJECT_ID);
            // The project id is sent only if the page cache holds one; otherwise the request goes
            // out with the review id alone.
            if (StringUtils.isNotEmpty(projectIdStr)) {
                request.setProjectId(Long.valueOf(projectIdStr));
            }
            // 设置复检记录ID
            request.setReviewId(reviewId);

            // 调用已知晓接口
            CustomApiResult<String> result = DcsApiRequestUtil.acknowledge(request);

            // 检查响应状态
            if (!result.isStatus()) {
                String errorMsg = StringUtils.isNotEmpty(result.getMessage()) ?
                        result.getMessage() : ResManager.loadKDString("接口调用失败", "TestReportViewRemotePlugin_5", "dcs-dcsplat-formplugin", new Object[0]);
                // Throwing here routes the server message through the catch below, so it is logged
                // with the review id and shown in the failure template.
                throw new RuntimeException(errorMsg);
            }

            // 更新前端显示
            this.getModel().setValue(ENTRY_FIELD_IS_ACKNOW, true, rowIndex);

            // 显示成功提示
            this.getView().showSuccessNotification(ResManager.loadKDString("该记录已标记为知晓", "TestReportViewRemotePlugin_6", "dcs-dcsplat-formplugin", new Object[0]));

            // 刷新视图
            this.getView().updateView();

        } catch (Exception ex) {
            log.error("已知晓操作失败，reviewId：{}", reviewId, ex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("已知晓操作失败：%s", "TestReportViewRemotePlugin_15", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 加载所有异常复检记录（展开查看）
     * 此接口返回所有复检记录（已知晓和未知晓）
     */
    private void doShowAllReviewListByApi() {
        // 从缓存中获取项目ID
        String projectIdStr = this.getPageCache().get(CACHE_PROJECT_ID);
        // The project id reaches this handler only through the page cache written during page
        // creation.
        if (StringUtils.isEmpty(projectIdStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("项目ID为空", "TestReportViewRemotePlugin_8", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }

        try {
            Long projectId = Long.valueOf(projectIdStr);

            // 构建请求对象
            RelateProject request = new RelateProject();
            // 初始化请求体和header
            MetaDataOperationUtil.getRequestBody(request);
            // Same request shape as the exception-info call; only the endpoint differs.
            request.setProjectId(projectId);

            // 调用接口获取所有复检记录
            CustomApiResult<String> result = DcsApiRequestUtil.getAllReviewList(request);

            // 检查响应状态
            if (!result.isStatus()) {
                // A failed call shows the server message, or a default text when it is blank, and
                // leaves the current grid rows untouched.
                String errorMsg = StringUtils.isNotEmpty(result.getMessage()) ?
                        result.getMessage() : ResManager.loadKDString("获取复检记录失败", "TestReportViewRemotePlugin_9", "dcs-dcsplat-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }

            // 解析返回的数据（data字段是JSONArray）
            if (StringUtils.isEmpty(result.getData())) {
                // 返回空数据，清空分录并显示提示
                this.getModel().deleteEntryData(ENTITY_EXCEPTION_LIST);
                // An empty payload clears the grid rather than keeping the earlier filtered list,
                // and tells the user there are no records.
                this.getView().updateView();
                this.getView().showTipNotification(ResManager.loadKDString("暂无异常记录", "TestReportViewRemotePlugin_10", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }

            // Unlike the exception-info response, this payload is a bare JSON array with no
            // wrapping object.
            JSONArray reviewListJson = JSONArray.parseArray(result.getData());
            List<Map<String, Object>> allReviewList = parseReviewList(reviewListJson);

                // Only the grid is replaced; the counts, split panel and lock visibility set
                // during load are left as they were.
                if (allReviewList != null && !allReviewList.isEmpty()) {
                    // 更新分录为所有数据
                    fillReviewEntryData(allReviewList);
                } else {
                    // 数据为空，清空分录
                    this.getModel().deleteEntryData(ENTITY_EXCEPTION_LIST);
                    this.getView().updateView();
                    this.getView().showTipNotification(ResManager.loadKDString("暂无异常记录", "TestReportViewRemotePlugin_10", "dcs-dcsplat-formplugin", new Object[0]));
                }

        } catch (Exception ex) {
            log.error("通过接口加载全部异常记录失败", ex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("加载全部异常记录失败：%s", "TestReportViewRemotePlugin_16", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 初始化显示测试报告表单
     */
    private void showTestReportForm(Long projectId, Long buildResultId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TEST_REPORT_FORM_ID);
        // Embeds the report form in this page instead of opening a separate tab, targeting the
        // KEY_TESTREPORT_FORM container.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_TESTREPORT_FORM);

        // 传入必要参数
        Map<String, Object> customParams = new HashMap<>();
        // Null ids are left out of the parameter map, so the embedded form sees them as absent
        // instead of as null entries.
        if (projectId != null) {
            customParams.put("projectId", projectId);
        }
        if (buildResultId != null) {
            customParams.put("buildResultId", buildResultId);
        }
        showParameter.setCustomParams(customParams);

        this.getView().showForm(showParameter);
    }

    /**
     * 分录超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the test report number column opens anything; clicks on other hyperlink fields fall
        // through with no effect.
        if (ENTRY_FIELD_TEST_REPORT_NUMBER.equals(event.getFieldName())) {
            onTestReportNumberHyperLinkClick(event.getRowIndex());
        }
    }

    /**
     * 测试报告编号超链接点击事件
     * 跳转到测试报告详情表单 dcsplat_testreport_view，并携带 projectId 和 buildResultId 参数
     *
     * @param rowIndex 分录行索引
     */
    private void onTestReportNumberHyperLinkClick(int rowIndex) {
        // A negative row index means no grid row is attached to the click.
        if (rowIndex < 0) {
            return;
        }

        // 从缓存获取项目ID
        String projectIdStr = this.getPageCache().get(CACHE_PROJECT_ID);
        // Without a cached project id the click does nothing and shows no message.
        if (projectIdStr == null) {
            return;
        }
        Long projectId = Long.valueOf(projectIdStr);

        // 从分录行获取测试报告ID和构建结果ID
        Object buildResultIdObj = this.getModel().getValue(ENTRY_FIELD_BUILD_RESULT_ID, rowIndex);
        // The build result id is required to open a report; a row whose record lacked one shows an
        // error instead.
        if (buildResultIdObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("缺少构建结果ID，无法打开测试报告", "TestReportViewRemotePlugin_12", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        Long buildResultId = Long.parseLong(buildResultIdObj.toString());

        // 测试报告ID可能为空，但仍需要打开查看页面
        Object testReportIdObj = this.getModel().getValue(ENTRY_FIELD_TEST_REPORT_ID, rowIndex);
        // A missing test report id is allowed and becomes null, so records without a report can
        // still be opened.
        Long testReportId = testReportIdObj != null ? Long.valueOf(testReportIdObj.toString()) : null;

        // 构建表单显示参数
        FormShowParameter formShowParameter = new FormShowParameter();
        // 测试报告详情表单ID
        formShowParameter.setFormId("dcsplat_testreport_view");
        // Opens the detail form as a new main tab, unlike the in-container embedding used by
        // showTestReportForm.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 传入自定义参数
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("projectId", projectId);
        customParams.put("buildResultId", buildResultId);
        // 如果有测试报告ID也传入
        if (testReportId != null && testReportId > 0) {
            // Ids that are zero or negative are left out, so the opened form receives no
            // testReportId key at all.
            customParams.put("testReportId", testReportId);
        }
        formShowParameter.setCustomParams(customParams);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 填充复检记录列表数据到分录
     *
     * @param reviewList 复检记录列表
     */
    private void fillReviewEntryData(List<Map<String, Object>> reviewList) {
        // 先清空分录
        this.getModel().deleteEntryData(ENTITY_EXCEPTION_LIST);

        // Because deleteEntryData runs first, each call replaces the grid contents, and null or
        // empty input leaves it empty.
        if (reviewList == null || reviewList.isEmpty()) {
            return;
        }

        // 遍历复检记录，创建分录行
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> reviewData : reviewList) {
            // Each record gets a new row, and every setValue below targets that row's index.
            int index = this.getModel().createNewEntryRow(ENTITY_EXCEPTION_LIST);

            // 编号
            this.getModel().setValue(ENTRY_FIELD_BILL_NO, getStringValue(reviewData, "billNo"), index);

            // 测试报告编号
            String testReportNumber = getStringValue(reviewData, "testReportNumber");
            if (StringUtils.isEmpty(testReportNumber)) {
                // A blank report number is replaced by a localized placeholder text, so the cell
                // is never left blank.
                testReportNumber = ResManager.loadKDString("未填写", "TestReportViewRemotePlugin_13", "dcs-dcsplat-formplugin", new Object[0]);
            }
            this.getModel().setValue(ENTRY_FIELD_TEST_REPORT_NUMBER, testReportNumber, index);

            // 推送时间 - 转换为字符串
            Object pushTime = reviewData.get("pushTime");
            String pushTimeStr = "";
            // Long is tested before the broader Number branch; both treat the value as epoch
            // milliseconds, e.g. 0 formats as the epoch instant in local time.
            if (pushTime instanceof Date) {
                pushTimeStr = sdf.format((Date) pushTime);
            } else if (pushTime instanceof Long) {
                pushTimeStr = sdf.format(new Date((Long) pushTime));
            } else if (pushTime instanceof Number) {
                pushTimeStr = sdf.format(new Date(((Number) pushTime).longValue()));
            } else if (pushTime instanceof String && StringUtils.isNotEmpty((String) pushTime)) {
                pushTimeStr = (String) pushTime;
            }
            this.getModel().setValue(ENTRY_FIELD_PUSH_TIME, pushTimeStr, index);

            // 状态（直接显示状态字符串）
            this.getModel().setValue(ENTRY_FIELD_STATUS, getStringValue(reviewData, "status"), index);

            // 整改意见
            this.getModel().setValue(ENTRY_FIELD_RECTIFICATION_OPINION, getStringValue(reviewData, "rectificationOpinion"), index);

            // 测试报告ID（用于超链接跳转）
            Object testReportId = reviewData.get("testReportId");
            // This field and the two other id fields are set only when present, so a missing id
            // leaves the row's field at its default.
            if (testReportId != null) {
                this.getModel().setValue(ENTRY_FIELD_TEST_REPORT_ID, testReportId, index);
            }

            // 构建结果ID（用于超链接跳转）
            Object buildResultId = reviewData.get("buildResultId");
            if (buildResultId != null) {
                this.getModel().setValue(ENTRY_FIELD_BUILD_RESULT_ID, buildResultId, index);
            }

            // 复检记录ID（用于调用已知晓接口）
            Object reviewId = reviewData.get("id");
            if (reviewId != null) {
                this.getModel().setValue(ENTRY_FIELD_REVIEW_ID, reviewId, index);
            }

            // 是否已知晓
            Object isAcknow = reviewData.get("isAcknow");
            // A null flag counts as not acknowledged; otherwise the value's text is parsed, so
            // only a case-insensitive "true" gives true.
            this.getModel().setValue(ENTRY_FIELD_IS_ACKNOW, isAcknow != null && Boolean.parseBoolean(isAcknow.toString()), index);
        }
    }

    /**
     * 解析复检记录列表（从JSONArray转换为List<Map>）
     *
     * @param jsonArray JSONArray数据
     * @return List<Map> 复检记录列表
     */
    private List<Map<String, Object>> parseReviewList(JSONArray jsonArray) {
        // Null or empty input yields an immutable empty list; callers only read it, never add to
        // it.
        if (jsonArray == null || jsonArray.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // Null array elements are skipped, so the result can have fewer entries than the
                // JSON array.
                if (item == null) continue;
                // Copies a fixed set of keys from each JSON object; fields not listed here are
                // dropped, and ids come out as Long or null.
                Map<String, Object> map = new HashMap<>();
                // 复检记录ID
                map.put("id", item.getLong("id"));
                // 编号
                map.put("billNo", item.getString("billNo"));
                // 推送时间
                map.put("pushTime", item.get("pushTime"));
                // 状态
                map.put("status", item.getString("status"));
                // 整改意见
                map.put("rectificationOpinion", item.getString("rectificationOpinion"));
                // 是否已知晓
                map.put("isAcknow", item.getBoolean("isAcknow"));
                // 是否触发异常锁定
                map.put("isAbnormalLock", item.getBoolean("isAbnormalLock"));
                // 测试报告ID
                map.put("testReportId", item.getLong("testReportId"));
                // 测试报告编号
                map.put("testReportNumber", item.getString("testReportNumber"));
                // 构建结果ID
                map.put("buildResultId", item.getLong("buildResultId"));
                list.add(map);
            }

        return list;
    }

    /**
     * 从Map中安全获取字符串值
     *
     * @param map   Map对象
     * @param key   字段名
     * @return 字段值，如果为空则返回空字符串
     */
    private String getStringValue(Map<String, Object> map, String key) {
        // Example: a Long value of 12 gives "12", while a missing key or null value gives "".
        Object value = map.get(key);
        return value != null ? value.toString() : "";
    }

}
