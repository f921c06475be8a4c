package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform's base class of report query plugins: the report view calls
 * query with the user's filter and shows the rows of the data set it returns (none: no rows).
 */
public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
