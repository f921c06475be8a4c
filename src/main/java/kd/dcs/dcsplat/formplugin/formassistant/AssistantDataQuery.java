/*
 * Builds a report of the assistant-data fields of entity objects in the chosen business apps.
 * query turns the bizappfilter value, or the default app list when that filter item is absent,
 * into a condition on bos_entityobject. It then calls executeFieldData for each entity id found
 * and gathers one map per field or stored value. The maps are exposed as a DataSet with five
 * columns, and when nothing is collected the method returns null.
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AssistantDataQuery extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(AssistantDataQuery.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        LinkedList<Map<String, String>> reportDataMap = new LinkedList<>();
        // Starting from an always-true condition lets the app condition be added only when ids
        // exist; with no ids, every entity object is queried.
        QFilter qFilter = QFilter.of("1=1");
        FilterInfo filter = reportQueryParam.getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("bizappfilter.id");
        Collection<String> bizAppIds = new HashSet<>(1024);
        if (filterItem != null) {
            final Object value = filterItem.getValue();
            // The filter value may be a single id string or a list of ids. Any other type adds
            // nothing, which leaves the query without an app condition.
            if (value instanceof String) {
                bizAppIds.add(value.toString());
            } else if (value instanceof List) {
                bizAppIds.addAll((Collection<? extends String>) value);
            }
        } else {
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
        }
        if (!bizAppIds.isEmpty()) {
            qFilter.and(new QFilter("bizappid.id", "in", bizAppIds));
        }
        StringBuilder exceptionString = new StringBuilder();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_entityobject", "bos_entityobject", "id,number,modeltype,bizappid,dentityid", new QFilter[]{qFilter}, "bizappid.id")) {
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String entityId = row.getString("id");
                    // Rows without an id are skipped.
                    if (entityId == null || entityId.isEmpty()) {
                        continue;
                    }
                    // A failure for one entity is recorded and the loop moves on, so one
                    // unreadable entity does not empty the report.
                    try {
                        reportDataMap.addAll(executeFieldData(entityId));
                    } catch (Throwable exception) {
                        exceptionString.append(exception.getMessage());
                    }
                }
            } catch (RuntimeException runtimeException) {
                exceptionString.append(runtimeException.getMessage());
            }
        }
        if (exceptionString.length() > 0) {
            log.warn("query#exception:{}", exceptionString);
        }
        DataSet resultDataSet = null;
        if (!reportDataMap.isEmpty()) {
            Iterator<Map<String, String>> mapIterator = reportDataMap.iterator();
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("entityobject", DataType.StringType), new Field("assistantproperty", DataType.StringType), new Field("assisttype", DataType.StringType), new Field("assistantname", DataType.StringType), new Field("assistgroup", DataType.LongType)});
            // The iterator reads the collected maps lazily. assistgroup repeats assisttype parsed
            // as a long, so each assisttype must be a decimal number or the read fails.
            resultDataSet = Algo.create("PurStockAvailableMatchBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {

                @Override
                public boolean hasNext() {
                    return mapIterator.hasNext();
                }

                @Override
                public Object[] next() {
                    Map<String, String> row = mapIterator.next();
                    String entityobject = row.get("entityobject");
                    String assistantproperty = row.get("assistantproperty");
                    String assisttype = row.get("assisttype");
                    String assistantname = row.get("assistantname");
                    return new Object[]{entityobject, assistantproperty, assisttype, assistantname, Long.parseLong(assisttype)};
                }
            }, rowMeta);
        }
        return resultDataSet;
    }

    /**
     * Returns one map per assistant field of the entity. For each base-data field pointing to
     * bos_assistantdatagroup, it adds one map per stored record, using that record's value as
     * assisttype. Example: an entity with one assistant field and one group field over three
     * records yields four maps.
     */
    private Collection<Map<String, String>> executeFieldData(String entityId) {
        LinkedList<Map<String, String>> reportDataMap = new LinkedList<>();
        Map<String, String> entityRow = null;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String entryKey = entry.getKey();
            IDataEntityProperty entryValue = entry.getValue();
            // Exact class match, so subclasses of AssistantProp fall through to the next test.
            // Here assisttype is the field's configured type id.
            if (AssistantProp.class.equals(entryValue.getClass())) {
                entityRow = new HashMap<>(3);
                AssistantProp assistantProp = (AssistantProp) entryValue;
                String asstTypeId = assistantProp.getAsstTypeId();
                entityRow.put("entityobject", entityId);
                entityRow.put("assistantproperty", entryKey);
                entityRow.put("assistantname", entryValue.getDisplayName().getLocaleValue());
                entityRow.put("assisttype", asstTypeId);
                reportDataMap.add(entityRow);
            } else if (entryValue instanceof BasedataProp && !"bos_assistantdata_detail".equals(entityId) && !"bos_assistantdata_query".equals(entityId)) {
                String baseEntityId = ((BasedataProp) entryValue).getBaseEntityId();
                if ("bos_assistantdatagroup".equals(baseEntityId)) {
                    // Reads only this field across all records of the entity, so equal values
                    // produce repeated rows.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(entityId, entityId, entryKey, new QFilter[]{QFilter.of("1=1")}, "")) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            entityRow = new HashMap<>(3);
                            entityRow.put("entityobject", entityId);
                            entityRow.put("assistantproperty", entryKey);
                            entityRow.put("assistantname", entryValue.getDisplayName().getLocaleValue());
                            entityRow.put("assisttype", row.getString(entryKey));
                            reportDataMap.add(entityRow);
                        }
                    }
                }
            }
        }
        return reportDataMap;
    }
}
