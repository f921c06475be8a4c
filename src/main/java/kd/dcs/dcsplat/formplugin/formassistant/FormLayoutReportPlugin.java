/*
 * Sets the default value of the report's app filter when its filter container is initialised,
 * using at most five of the default apps from FormAssistantBusinessHelper.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 表单与实体关系构造和表单与字段使用关联分析
 */
public final class FormLayoutReportPlugin extends AbstractReportFormPlugin {

    /**
     * 过滤容器初始化时，设置应用过滤默认值
     *
     * @param contInitEvent 参数
     * @param queryParam 对象
     */
    @Override
    protected void filterContainerInit(final FilterContainerInitEvent contInitEvent, final ReportQueryParam queryParam) {
        // Runs the base initialisation first so the filter columns exist before they are looked
        // up.
        super.filterContainerInit(contInitEvent, queryParam);
        // 查找到应用
        final FilterColumn filterColumn = contInitEvent.getFilterColumn("bizappfilter");
        if (filterColumn != null) {
            final List<Object> bizAppIds = new ArrayList<>(1024);
            // 默认应用
            final Collection<String> defaultBizApp = FormAssistantBusinessHelper.assembleDefaultBizApp();
            // 过滤默认应用
            bizAppIds.addAll(defaultBizApp);
            List<Object> bizApps = bizAppIds;
            // subList gives a view of the first five ids, e.g. 12 default apps yield 5 and 3 yield
            // 3. Because the source is a HashSet, which five come first follows its iteration
            // order.
            bizApps = bizApps.subList(0, Math.min(5, bizApps.size()));
            // With no default apps the column keeps its own default.
            if (!bizApps.isEmpty()) {
                filterColumn.setDefaultValues(bizApps);
            }
        }
    }
}
