/*
 * Lists the form metadata records of the current ISV for a report, limited to the chosen business
 * apps. query combines an ISV condition with an app condition and returns the bos_formmeta data
 * set, newest modification first.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CurrencyIsvFormQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 获取当前应用ISV
        String isv = ISVServiceHelper.getISVInfo().getId();
        QFilter qFilter = QFilter.of("1=1");
        qFilter.and(new QFilter("isv", "=", isv));
        FilterInfo filter = reportQueryParam.getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("bizappfilter.id");
        Collection<String> bizAppIds = new HashSet<>(1024);
        // The app ids come from the filter as a single id string or a list. With no filter item
        // the default apps are used, and an empty set leaves only the ISV condition.
        if (filterItem != null) {
            final Object value = filterItem.getValue();
            if (value instanceof String) {
                bizAppIds.add(value.toString());
            } else if (value instanceof List) {
                bizAppIds.addAll((Collection<? extends String>) value);
            }
        } else {
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
        }
        if (!bizAppIds.isEmpty()) {
            qFilter.and(new QFilter("bizappid", "in", bizAppIds));
        }
        // Columns are aliased to the report's field names; for example, modifydate is returned as
        // modifytime.
        return QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", "id formobject,bizappid bizapp,version version,createdate createtime,modifydate modifytime,modifierid modifyuser", new QFilter[]{qFilter}, "modifydate desc");
    }
}
