/*
 * Report form plugin that, when the filter panel is built, preselects the first five default
 * business apps from FormAssistantBusinessHelper in the bizappfilter column; the query step keeps
 * the base behaviour.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 单据注册信息报表插件
 */
public final class CurrencyIsvFormPlugin extends AbstractReportFormPlugin {

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        FilterColumn filterColumn = contInitEvent.getFilterColumn("bizappfilter");
        if (filterColumn != null) {
            List<Object> bizAppIds = new ArrayList<>(1024);
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
            // subList caps the defaults at five; an empty list leaves the column without defaults.
            bizAppIds = bizAppIds.subList(0, Math.min(5, bizAppIds.size()));
            if (!bizAppIds.isEmpty()) {
                filterColumn.setDefaultValues(bizAppIds);
            }
        }
    }

    /**
     * Only delegates to the base class; no query parameters are changed.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }
}
