/*
 * Builds the rows of the plugin-list report. query selects entity objects for the chosen or
 * default business applications and makes a first pass over a copy of the result to gather entity
 * ids. It then looks up the form metadata whose base-data field number is among those ids, so that
 * those forms' plugins can be reported under the same entity. A second pass over the original
 * result calls executeFieldData for each entity, and each plugin it finds becomes one row.
 * Failures for single entities are collected and logged once. The rows are exposed as a
 * seven-column string DataSet, or null when there are none.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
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

/**
 * <strong>描述：</strong> 插件路径报表数据取数类 <br>
 */
public final class PluginListReportQuery extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(PluginListReportQuery.class);
    
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg1) throws Throwable {
        // 1.构造报表的数据
        LinkedList<Map<String, String>> reportDataMap = new LinkedList<Map<String, String>>();
        // 实体查询条件
        QFilter qFilter = QFilter.of("1=1");
        FilterInfo filter = reportQueryParam.getFilter();
        // A single selected application arrives as a String and several arrive as a List. Any
        // other type leaves the set empty, so no application condition is added. Without a filter
        // item, every default application is used.
        FilterItemInfo filterItem = filter.getFilterItem("bizappfilter.id");
        Collection<String> bizAppIds = new HashSet<String>(1024);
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
            // The condition is placed on the id of the referenced application, and the result is
            // sorted on the same path.
            qFilter.and(new QFilter("bizappid.id", "in", bizAppIds));
        }
        
        StringBuilder exceptionString = new StringBuilder();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_entityobject", "bos_entityobject", "id,number,modeltype,bizappid,dentityid entityid", new QFilter[] {qFilter}, "bizappid.id")) {
            try {
                // 获取实体集合
                Collection<String> entityIds = new HashSet<String>(10240);
                // Reading a copy leaves the original dataSet unread, so the loop further down can
                // still walk every entity. The copy is closed as soon as the ids are gathered.
                try (DataSet copy = dataSet.copy()) {
                    while (copy.hasNext()) {
                        Row row = copy.next();
                        // 实体标识集合
                        entityIds.add(row.getString("id"));
                    }
                }
                // 获取实体对应基础资料属性
                QFilter qFilterToForm = QFilter.of("id <> basedatafield.id");
                qFilterToForm.and(new QFilter("basedatafield.number", "in", entityIds));
                Map<String, Collection<String>> formOfLayoutMap = new HashMap<String, Collection<String>>(entityIds.size());
                try (DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", "number,basedatafield.number entitynumber", new QFilter[] {qFilterToForm}, "bizappid")) {
                    while (formDataSet.hasNext()) {
                        Row row = formDataSet.next();
                        String entityobject = row.getString("entitynumber");
                        // Groups form numbers by the entity number they refer to: rows (E, f1) and
                        // (E, f2) yield E mapped to {f1, f2}. getOrDefault supplies a fresh set
                        // for a new entity, put stores it back, and duplicate form numbers
                        // collapse in the set.
                        Collection<String> layoutFormIds = formOfLayoutMap.getOrDefault(entityobject, new HashSet<String>(1024));
                        String formNumber = row.getString("number");
                        layoutFormIds.add(formNumber);
                        formOfLayoutMap.put(entityobject, layoutFormIds);
                    }
                }

                // This second pass relies on the first pass having read only the copy.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String entityId = row.getString("id");
                    String bizAppId = row.getString("bizappid");
                    String modelType = row.getString("modeltype");
                    // Entities without an id are skipped and produce no rows.
                    if (entityId == null || entityId.isEmpty()) {
                        continue;
                    }
                    try {
                        // An entity with no related forms gets null here, which executeFieldData
                        // treats as having no layout forms.
                        Collection<String> layoutFormIds = formOfLayoutMap.get(entityId);
                        reportDataMap.addAll(executeFieldData(bizAppId, modelType, entityId, layoutFormIds));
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
        
        // Returns null rather than an empty DataSet when no row was built.
        DataSet resultDataSet = null;
        if (!reportDataMap.isEmpty()) {
            // 迭代器
            final Iterator<Map<String, String>> mapIterator = reportDataMap.iterator();
            RowMeta rowMeta = new RowMeta(new Field[] {
                new Field("entityobject", DataType.StringType),
                new Field("bizapp", DataType.StringType),
                new Field("plugintype", DataType.StringType),
                new Field("opkey", DataType.StringType),
                new Field("optype", DataType.StringType),
                new Field("pluginpath", DataType.StringType),
                new Field("isenable", DataType.StringType)
            });
            // Rows are converted lazily in the order of the RowMeta fields. Form-level rows never
            // set opkey or optype, so those two columns come out null for them.
            resultDataSet = Algo.create("PluginListReportQueryAlgo").createDataSet(new Iterator<Object[]>() {
                public boolean hasNext() {
                    return mapIterator.hasNext();
                }
                public Object[] next() {
                    Map<String, String> row = mapIterator.next();
                    String entityobject = row.get("entityobject");
                    String bizappid = row.get("bizapp");
                    String pluginType = row.get("plugintype");
                    String opKey = row.get("opkey");
                    String opType = row.get("optype");
                    String pluginPath = row.get("pluginpath");
                    String isEnable = row.get("isenable");
                    return new Object[] { entityobject, bizappid, pluginType, opKey, opType, pluginPath, isEnable};
                }
            }, rowMeta);
        }
        // 返回数据
        return resultDataSet;
    }
    
    /**
     * Returns one row per plugin found, each tagged with the given application and entity. Rows of
     * type "form" come from the entity's own form and from each related layout form. For
     * BillFormModel and BaseFormModel they also come from the PC list form and from two mobile
     * list forms, one looked up under entityId + "_mob" and one under entityId. Rows of type "op"
     * come from operation plugins and dynamic validations. isenable holds the text "true" or
     * "false" of the plugin's enabled flag.
     */
    private Collection<Map<String, String>> executeFieldData(String bizAppId, String modelType, String entityId, Collection<String> layoutFormIds) {
        LinkedList<Map<String, String>> reportDataMap = new LinkedList<Map<String, String>>();
        Map<String, String> entityRow = null;
        // 主实体插件
        FormConfig formConfigEdit = FormMetadataCache.getFormConfig(entityId);
        List<Plugin> plugins = formConfigEdit.getPlugins();
        if (!plugins.isEmpty()) {
            for (Plugin plugin : plugins) {
                entityRow = new HashMap<String, String>(5);
                entityRow.put("bizapp", bizAppId);
                entityRow.put("entityobject", entityId);
                entityRow.put("pluginpath", plugin.getClassName());
                entityRow.put("plugintype", "form");
                entityRow.put("isenable", String.valueOf(plugin.isEnabled()));
                reportDataMap.add(entityRow);
            }
        }
        // 布局基础资料的插件
        if (layoutFormIds != null && !layoutFormIds.isEmpty()) {
            // A related form whose configuration or plugin list is null adds no rows.
            for (String layoutFormId : layoutFormIds) {
                FormConfig layoutConfigEdit = FormMetadataCache.getFormConfig(layoutFormId);
                if (layoutConfigEdit != null) {
                    List<Plugin> layoutPlugins = layoutConfigEdit.getPlugins();
                    if (layoutPlugins != null) {
                        for (Plugin plugin : layoutPlugins) {
                            entityRow = new HashMap<String, String>(5);
                            entityRow.put("bizapp", bizAppId);
                            entityRow.put("entityobject", entityId);
                            entityRow.put("pluginpath", plugin.getClassName());
                            entityRow.put("plugintype", "form");
                            entityRow.put("isenable", String.valueOf(plugin.isEnabled()));
                            reportDataMap.add(entityRow);
                        }
                    }
                }
            }
        }
        // 单据列表和单据列表插件
        if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            // 桌面端插件
            FormConfig formConfigList = FormMetadataCache.getListFormConfig(entityId);
            if (formConfigList != null) {
                List<Plugin> listPlugins = formConfigList.getPlugins();
                if (!listPlugins.isEmpty()) {
                    for (Plugin plugin : listPlugins) {
                        entityRow = new HashMap<String, String>(5);
                        entityRow.put("bizapp", bizAppId);
                        entityRow.put("entityobject", entityId);
                        entityRow.put("pluginpath", plugin.getClassName());
                        entityRow.put("plugintype", "form");
                        entityRow.put("isenable", String.valueOf(plugin.isEnabled()));
                        reportDataMap.add(entityRow);
                    }
                }
            }
            // 移动端的表单
            FormConfig mobFormConfig =FormMetadataCache.getMobListFormConfig(entityId + "_mob");
            if (mobFormConfig != null) {
                List<Plugin> mobPlugins = mobFormConfig.getPlugins();
                if (!mobPlugins.isEmpty()) {
                    for (Plugin plugin : mobPlugins) {
                        entityRow = new HashMap<String, String>(5);
                        entityRow.put("bizapp", bizAppId);
                        entityRow.put("entityobject", entityId);
                        entityRow.put("pluginpath", plugin.getClassName());
                        entityRow.put("plugintype", "form");
                        entityRow.put("isenable", String.valueOf(plugin.isEnabled()));
                        reportDataMap.add(entityRow);
                    }
                }
            }
            // 移动端插件
            FormConfig mobListFormConfig = FormMetadataCache.getMobListFormConfig(entityId);
            if (mobListFormConfig != null) {
                List<Plugin> mobListPlugins = mobListFormConfig.getPlugins();
                if (!mobListPlugins.isEmpty()) {
                    for (Plugin plugin : mobListPlugins) {
                        entityRow = new HashMap<String, String>(5);
                        entityRow.put("bizapp", bizAppId);
                        entityRow.put("entityobject", entityId);
                        entityRow.put("pluginpath", plugin.getClassName());
                        entityRow.put("plugintype", "form");
                        entityRow.put("isenable", String.valueOf(plugin.isEnabled()));
                        reportDataMap.add(entityRow);
                    }
                }
            }
            // 单据操作插件及动态验证
            List<Map<String, Object>> entityOperate = EntityMetadataCache.getDataEntityOperate(entityId);
            if (!entityOperate.isEmpty()) {
                for (Map<String, Object> operate : entityOperate) {
                    // Each operation plugin row takes its class name from "className" and its flag
                    // from "enabled".
                    List<LinkedHashMap<String, Object>> operateList = (ArrayList<LinkedHashMap<String,Object>>)operate.get("plugins");
                    if (!operateList.isEmpty()) {
                        for (LinkedHashMap<String, Object> entry : operateList) {
                            entityRow = new HashMap<String, String>(5);
                            entityRow.put("bizapp", bizAppId);
                            entityRow.put("entityobject", entityId);
                            entityRow.put("plugintype", "op");
                            entityRow.put("opkey", String.valueOf(operate.get("key")));
                            entityRow.put("optype", String.valueOf(operate.get("type")));
                            entityRow.put("pluginpath", String.valueOf(entry.get("className")));
                            entityRow.put("isenable", String.valueOf(entry.get("enabled")));
                            reportDataMap.add(entityRow);
                        }
                    }
                    // Only validations whose ruleType is "DynamicValidate" become rows, taking the
                    // class from "class"; other rule types are ignored. An operation with two
                    // plugins and three validations, one of them dynamic, adds three rows.
                    List<LinkedHashMap<String, Object>> validationsList = (ArrayList<LinkedHashMap<String,Object>>)operate.get("validations");
                    if (!validationsList.isEmpty()) {
                        for (LinkedHashMap<String, Object> entry : validationsList) {
                            Object ruleType = entry.get("ruleType");
                            if ("DynamicValidate".equals(ruleType)) {
                                entityRow = new HashMap<String, String>(5);
                                entityRow.put("bizapp", bizAppId);
                                entityRow.put("entityobject", entityId);
                                entityRow.put("plugintype", "op");
                                entityRow.put("opkey", String.valueOf(operate.get("key")));
                                entityRow.put("optype", String.valueOf(operate.get("type")));
                                entityRow.put("pluginpath", String.valueOf(entry.get("class")));
                                entityRow.put("isenable", String.valueOf(entry.get("enabled")));
                                reportDataMap.add(entityRow);
                            }
                        }
                    }
                }
            }
        }
        
        return reportDataMap;
    }

}
