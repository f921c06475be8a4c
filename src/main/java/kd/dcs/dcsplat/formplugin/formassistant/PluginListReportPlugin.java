/*
 * Prepares the plugin-list report's form by pre-filling the business-application filter with at
 * most the first five default applications. beforeQuery only delegates to the base class, and the
 * report rows themselves come from PluginListReportQuery.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * <strong>描述：</strong> 插件列表报表插件 <br>
 */
public final class PluginListReportPlugin extends AbstractReportFormPlugin {

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // 初始化查询条件
        FilterColumn filterColumn = contInitEvent.getFilterColumn("bizappfilter");
        if (filterColumn != null) {
            List<Object> bizAppIds = new ArrayList<Object>(1024);
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
            // With eight default applications the filter starts with the first five; with none,
            // setDefaultValues is never called.
            bizAppIds = bizAppIds.subList(0, Math.min(5, bizAppIds.size()));
            // 赋值查询条件
            if (!bizAppIds.isEmpty()) {
                filterColumn.setDefaultValues(bizAppIds);
            }
        }
    }
    
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }
}
