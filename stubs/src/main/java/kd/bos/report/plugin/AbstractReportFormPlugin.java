package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

/**
 * Stand-in for the host platform's base class of report form plugins: the form events of
 * {@link AbstractFormPlugin}, plus the filter container's init and the moment before a query; each
 * does nothing until overridden.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** Stand-in only: the report view raises filterContainerInit through this. */
    public void initFilterContainer(FilterContainerInitEvent event, ReportQueryParam queryParam) {
        filterContainerInit(event, queryParam);
    }
}
