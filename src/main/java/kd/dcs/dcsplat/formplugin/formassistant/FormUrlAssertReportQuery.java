/*
 * Builds the rows of the form-URL report. query turns the report filter into a QFilter on form
 * metadata: non-template forms of seven model types, limited to the chosen or default business
 * applications. It reads each matching form and asks executeFormUrlData for one row holding the
 * form id, the application id and the PC and mobile edit and list URLs that apply to its model
 * type. Failures on single forms are gathered into one string and logged once as a warning instead
 * of stopping the report. The rows are exposed as a six-column string DataSet, or null when
 * nothing was found.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * <strong>描述：</strong> 表单请求路径报表数据取数插件 <br>
 */
public final class FormUrlAssertReportQuery extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(FormUrlAssertReportQuery.class);
    
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg1) throws Throwable {
        // 1.构造报表的数据
        LinkedList<Map<String, String>> reportDataMap = new LinkedList<Map<String, String>>();
        // 表单查询条件
        QFilter qFilter = QFilter.of("1=1");
        // Excludes template forms; only forms whose istemplate is "0" are listed.
        qFilter.and(new QFilter("istemplate", "=", "0"));
        qFilter.and(new QFilter("modeltype", "in", new String[] {"DynamicFormModel","BillFormModel","BaseFormModel","MobileFormModel","MobileBillFormModel","MobileListModel","ReportFormModel"}));
        FilterInfo filter = reportQueryParam.getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("bizappfilter.id");
        Collection<String> bizAppIds = new HashSet<String>(1024);
        // A single selected application arrives as a String and several arrive as a List. Any
        // other value type adds nothing, which leaves the set empty and the query unrestricted by
        // application. When the filter item is absent, every default application is used, not just
        // the five the form plugin shows as defaults.
        if (filterItem != null) {
            Object value = filterItem.getValue();
            if (value instanceof String) {
                bizAppIds.add(value.toString());
            } else if (value instanceof List) {
                bizAppIds.addAll((List<? extends String>) value);
            }
        } else {
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
        }
        if (!bizAppIds.isEmpty()) {
            qFilter.and(new QFilter("bizappid", "in", bizAppIds));
        }

        StringBuilder exceptionString = new StringBuilder();
        // A base URL without a trailing slash gets the entry page appended, so "base" becomes
        // "base/index.html". A base ending in "/" is used unchanged, and the query string follows
        // it directly. The mobile base gets "/mobile.html" by the same rule.
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/index.html";
        }
        String mobileDomainContextUrl = UrlService.getMobileDomainContextUrl();
        if (!mobileDomainContextUrl.endsWith("/")) {
            mobileDomainContextUrl = mobileDomainContextUrl + "/mobile.html";
        }

        // Sorted by bizappid so that forms of the same application come out next to each other.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", "id,number,modeltype,bizappid,masterid", new QFilter[] {qFilter}, "bizappid")) {
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String formId = row.getString("id");
                    // Rows without an id are skipped and produce no report line.
                    if (formId == null || formId.isEmpty()) {
                        continue;
                    }
                    // A failure while building one form's row only appends its message, and the
                    // loop moves on to the next form. The outer catch covers failures of the
                    // iteration itself, after which the rows collected so far are still returned.
                    try {
                        reportDataMap.addAll(executeFormUrlData(row, domainContextUrl, mobileDomainContextUrl));
                    } catch (Throwable exception) {
                        exceptionString.append(exception.getMessage());
                    }
                }
            } catch (RuntimeException runtimeException) {
                exceptionString.append(runtimeException.getMessage());
            }
        }
        // All gathered messages go into one warning, concatenated without separators.
        if (exceptionString.length() > 0) {
            log.warn("query#exception:{}", exceptionString);
        }

        DataSet resultDataSet = null;
        // With no rows the method returns null rather than an empty DataSet.
        if (!reportDataMap.isEmpty()) {
            // 迭代器
            final Iterator<Map<String, String>> mapIterator = reportDataMap.iterator();
            RowMeta rowMeta = new RowMeta(new Field[] {
                new Field("formobject", DataType.StringType),
                new Field("bizapp", DataType.StringType),
                new Field("pcedit", DataType.StringType),
                new Field("pclist", DataType.StringType),
                new Field("mobileedit", DataType.StringType),
                new Field("mobilelist", DataType.StringType)
            });
            // The DataSet pulls rows lazily from the LinkedList iterator. Each map becomes an
            // array in the same order as the RowMeta fields, and any URL key a form did not set
            // comes out as null.
            resultDataSet = Algo.create("PurStockAvailableMatchBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {
                public boolean hasNext() {
                    return mapIterator.hasNext();
                }
                public Object[] next() {
                    Map<String, String> row = mapIterator.next();
                    String formobject = row.get("formobject");
                    String bizapp = row.get("bizapp");
                    String kdcdPcedit = row.get("pcedit");
                    String kdcdPclist = row.get("pclist");
                    String kdcdMobileedit = row.get("mobileedit");
                    String kdcdMobilelist = row.get("mobilelist");
                    return new Object[] { formobject,bizapp,  kdcdPcedit, kdcdPclist, kdcdMobileedit, kdcdMobilelist};
                }
            }, rowMeta);
        }
        // 返回数据
        return resultDataSet;
    }

    /**
     * Builds a one-element list for one form row, with URLs chosen by modeltype. Dynamic and
     * report forms get only a PC edit URL. Bill and base forms get PC edit, PC list and mobile
     * edit URLs. Mobile forms get a mobile edit URL, and mobile lists get a mobile list URL.
     * MobileBillFormModel matches none of the branches, so its row carries only the form and
     * application ids.
     */
    private Collection<? extends Map<String, String>> executeFormUrlData(Row row, String domainContextUrl, String mobileDomainContextUrl) {
        LinkedList<Map<String, String>> reportDataMap = new LinkedList<Map<String, String>>();
        String formId = row.getString("id");
        String formNumber = row.getString("number");
        String masterId = row.getString("masterid");
        String bizAppId = row.getString("bizappid");
        String modelType = row.getString("modeltype");
        Map<String, String> entityRow = new HashMap<String, String>(6);
        entityRow.put("formobject", formId);
        entityRow.put("bizapp", bizAppId);
        QFilter qFilterForm = new QFilter("modeltype", "in", new String[] {"DynamicFormModel","BillFormModel","BaseFormModel","MobileFormModel","MobileBillFormModel","MobileListModel","ReportFormModel"});
        if ("DynamicFormModel".equals(modelType) || "ReportFormModel".equals(modelType)) {
            entityRow.put("pcedit", domainContextUrl + "?formId=" + formNumber);
        } else if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
            FormMetadataCache.getRootControl(formNumber);
            String listFormId = formConfig.getListFormId();
            entityRow.put("pcedit", domainContextUrl + "?formId=" + formNumber);
            // The list URL names the list form taken from the form's configuration and passes the
            // bill form as billFormId. For form number X with list form L it becomes base +
            // "?formId=L&type=list&billFormId=X".
            entityRow.put("pclist", domainContextUrl + "?formId=" + listFormId + "&type=list&billFormId=" + formNumber);
            entityRow.put("mobileedit", mobileDomainContextUrl + "?form=" + formNumber);
        } else if ("MobileFormModel".equals(modelType)) {
            entityRow.put("mobileedit", mobileDomainContextUrl + "?form=" + formNumber);
        } else if ("MobileListModel".equals(modelType)) {
            entityRow.put("mobilelist", mobileDomainContextUrl + "?form=" + formNumber);
        }
        reportDataMap.add(entityRow);
        return reportDataMap;
    }
    
}
