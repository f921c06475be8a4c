/*
 * Sets up the URL report's form. It pre-fills the business-application filter with at most the
 * first five default applications. When a user clicks a hyperlink cell in the report list, it
 * opens the URL held in that cell. The filter reaches FormUrlAssertReportQuery only through the
 * filter item that the query reads. A click reads the clicked row straight from the report model,
 * so the URL opened is whatever text the query produced for that column.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * <strong>描述：</strong> 界面url列表报表表单插件 <br>
 */
public final class FormUrlAssertPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the list control "reportlistap" exists on the view;
        // without it, clicks are not handled by this plugin.
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        if (reportlist != null) {
            reportlist.addHyperClickListener(this);
        }
    }
    
    
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // 初始化查询条件
        FilterColumn filterColumn = contInitEvent.getFilterColumn("bizappfilter");
        if (filterColumn != null) {
            List<Object> bizAppIds = new ArrayList<Object>(1024);
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
            // Keeps at most five defaults: with eight defaults the filter starts with the first
            // five, and with three it starts with all three.
            bizAppIds = bizAppIds.subList(0, Math.min(5, bizAppIds.size()));
            // 赋值查询条件
            if (!bizAppIds.isEmpty()) {
                // When there are no default applications, setDefaultValues is not called and the
                // filter keeps its own initial state.
                filterColumn.setDefaultValues(bizAppIds);
            }
        }
    }
    
    /**
     * 超链事件
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取点击行索引
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // 获取字段的标识
        String fieldName = hyperLinkClickEvent.getFieldName();
        IReportView reportView = this.getView();
        // The row is read from the report model by the clicked index, so the value comes from the
        // same row as the cell just clicked.
        DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
        String urlString = null;
        // 表单PC地址
        if ("pcedit".equals(fieldName)) {
            urlString =  dynamicObject.getString(fieldName);
            if (!"".equals(urlString)) {
                getView().openUrl(urlString);
            }
        }
        // 列表PC地址
        if ("pclist".equals(fieldName)) {
            urlString =  dynamicObject.getString(fieldName);
            if (!"".equals(urlString)) {
                getView().openUrl(urlString);
            }
        }
        // 表单移动端地址
        if ("mobileedit".equals(fieldName)) {
            urlString =  dynamicObject.getString(fieldName);
            if (!"".equals(urlString)) {
                getView().openUrl(urlString);
            }
        }
        // 列表移动端地址
        if ("mobilelist".equals(fieldName)) {
            urlString =  dynamicObject.getString(fieldName);
            if (!"".equals(urlString)) {
                getView().openUrl(urlString);
            }
        }
    }
    
}
