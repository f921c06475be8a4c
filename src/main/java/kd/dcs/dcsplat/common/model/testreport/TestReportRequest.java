/*
 * Request body for saving a review report, carrying the report and the record of this operation on
 * top of the common fields inherited from RequestBody.
 */
package kd.dcs.dcsplat.common.model.testreport;

import kd.dcs.dcsplat.common.request.RequestBody;

/**
 * 保存评审报告请求：评审报告及本次操作记录
 */
public class TestReportRequest extends RequestBody {

    private TestReport testReport;

    /**
     * Separate from the report's own history list; either may be null, since nothing here checks
     * them.
     */
    private ModifyRecord modifyRecord;

    public TestReport getTestReport() {
        return testReport;
    }

    public void setTestReport(TestReport testReport) {
        this.testReport = testReport;
    }

    public ModifyRecord getModifyRecord() {
        return modifyRecord;
    }

    public void setModifyRecord(ModifyRecord modifyRecord) {
        this.modifyRecord = modifyRecord;
    }
}
