package kd.bos.report;

import kd.bos.form.IFormView;

/** Stand-in for the host platform's view of a report form, as the report plugins call it; {@code kd.bos.mvc.report.ReportView} implements it. */
public interface IReportView extends IFormView {
}
