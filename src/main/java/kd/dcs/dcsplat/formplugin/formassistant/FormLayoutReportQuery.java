/*
 * Builds a report that pairs each form with the fields of its bound entity and shows whether the
 * form layout holds a field control for each one. query filters bos_formmeta to non-template forms
 * of seven model types within the selected and default apps, and calls executeFormUrlData for each
 * form. That method loads the entity metadata and layout root, maps field keys to FieldEdit
 * controls through assembleAllFields, and emits one string map per entity field. Per-form failures
 * go into one message buffer logged once, and the maps become a nine-column DataSet, or null when
 * there are none.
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
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单与字段使用关联分析报表
 */
public final class FormLayoutReportQuery extends AbstractReportListDataPlugin {

    /**
     * Used only for the single warning that carries the combined per-form failure messages.
     */
    private static final Log log = LogFactory.getLog(FormLayoutReportQuery.class);

    /**
     * 报表-数据获取实现
     *
     * @param reportQueryParam reportQueryParam不能为空
     * @param pageCache pageCache
     * @return DataSet
     * @throws Throwable Throwable
     */
    @Override
    public DataSet query(final ReportQueryParam reportQueryParam, final Object pageCache) throws Throwable {
        // region 首先创建记录结构集合
        final LinkedList<Map<String, String>> reportDataMap = new LinkedList<>();// 报表结果数据集合
        // endregion
        // 定义查询记录
        QFilter qFilter = QFilter.of("1=1");
        // 排除模板，仅查询指定模型下的表单
        qFilter.and(new QFilter("istemplate", "=", "0"));
        // The condition compares two columns of the same row, so it is written as a raw expression
        // through QFilter.of instead of a field-value QFilter.
        qFilter.and(QFilter.of("id <> basedatafield.id"));
        // Dynamic, mobile, list and report models are included besides bill and base models, so
        // one entity can appear under several forms.
        qFilter.and(new QFilter("modeltype", "in", new String[]{"DynamicFormModel", "BillFormModel", "BaseFormModel", "MobileFormModel", "MobileBillFormModel", "MobileListModel", "ReportFormModel"}));
        // 获取报表参数
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Only the app filter is read here; no cloud or entity scope applies to this report.
        FilterItemInfo filterItem = filterInfo.getFilterItem("bizappfilter.id");// 应用过滤
        Collection<String> bizAppIds = new HashSet<>(1024);// 应用id集合
        // 选择了应用
        if (filterItem != null) {
            // 获取value值为应用id
            Object value = filterItem.getValue();
            // The default apps are added even when apps were chosen, so a selection widens rather
            // than narrows the scope: choosing app X queries X plus every default app. A value
            // that is neither String nor List adds only the defaults. If both end up empty, no app
            // condition is added.
            if (value instanceof String) {
                // 单个应用：String类型
                bizAppIds.add(value.toString());
            } else if (value instanceof List) {
                // 多个应用:ArrayList类型
                bizAppIds.addAll((List<String>) value);
            }
            // 默认应用
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
        } else {
            // 默认应用
            bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
        }
        // 是否存在应用
        if (!bizAppIds.isEmpty()) {
            // 应用
            qFilter.and(new QFilter("bizappid", "in", bizAppIds));
        }
        // 定义异常字符串错误消息
        StringBuilder exceptionString = new StringBuilder();
        // 查询符合条件的form表单信息
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta",
                "id,number,basedatafield entityobject,basedatafield.number entitynumber,modeltype,bizappid", new QFilter[]{qFilter}, "bizappid")) {
            // The outer try-with-resources closes the DataSet. This catch stops a RuntimeException
            // from the iteration so forms already read still reach the report.
            try {
                // 迭代form表单
                while (dataSet.hasNext()) {
                    // 遍历查询到的form单据：当前单据
                    Row entry = dataSet.next();
                    String formId = entry.getString("id");// 表单id
                    // 1、判定form是否有效
                    if (formId == null || formId.isEmpty()) {
                        // Rows without a form id are skipped without a message.
                        continue;
                    }
                    // Any Throwable while loading this form's layout or entity metadata drops only
                    // this form. Rows are added only after executeFormUrlData returns, so a
                    // failing form adds nothing.
                    try {
                        // 收集表单与字段关联数据
                        Collection<? extends Map<String, String>> entityDatas = executeFormUrlData(entry);
                        // 添加对应的集合数据
                        reportDataMap.addAll(entityDatas);
                    } catch (final Throwable t) {
                        // 错误消息追加
                        exceptionString.append(t.getMessage());
                    }
                }
            } catch (final RuntimeException re) {
                // 错误消息追加
                exceptionString.append(re.getMessage());
            }
        }
        if (exceptionString.length() > 0) {
            // Messages are joined with no separator, as in the field report.
            log.warn("query#exception:{}", exceptionString);
        }
        // Stays null when no form produced a row.
        DataSet ds = null;
        // 是否存在报表记录
        if (!reportDataMap.isEmpty()) {
            // 1、迭代报表记录
            Iterator<Map<String, String>> mapIterator = reportDataMap.iterator();
            // 2、创建报表字段类型
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("formobject", DataType.StringType),// 表单
                    new Field("bizapp", DataType.StringType),// 应用
                    new Field("entityobject", DataType.StringType),// 实体
                    // 实体字段属性
                    new Field("propertyname", DataType.StringType),// 字段编号
                    new Field("propertydisplayname", DataType.StringType),// 字段名称
                    // 数据库字段名
                    new Field("dbname", DataType.StringType),// 数据库字段
                    new Field("fieldkey", DataType.StringType),// Form中字段key
                    new Field("fieldname", DataType.StringType),// Form中字段名称
                    new Field("layoutvisable", DataType.BooleanType),});// Form中字段visable
            // The array order must match rowMeta. layoutvisable is parsed from its "true"/"false"
            // string into the BooleanType column. fieldkey and fieldname are null for properties
            // not placed on the layout.
            ds = Algo.create("PurStockAvailableMatchBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {

                /**
                 * Returns {@code true} if the iteration has more elements.
                 *
                 * @return {@code true} if the iteration has more elements
                 */
                @Override
                public boolean hasNext() {
                    // Delegates directly, so the DataSet has one row per map, in list order.
                    return mapIterator.hasNext();
                }

                /**
                 * Returns the next element in the iteration.
                 *
                 * @return the next element in the iteration
                 */
                @Override
                public Object[] next() {
                    // 提取迭代中当前记录
                    final Map<String, String> row = mapIterator.next();
                    // 表单id
                    final String formobject = row.get("formobject");
                    // 应用id
                    final String bizapp = row.get("bizapp");
                    // 实体id
                    final String entityobject = row.get("entityobject");
                    // 字段编号
                    final String propertyname = row.get("propertyname");
                    // 字段名称
                    final String propertydisplayname = row.get("propertydisplayname");
                    // form中字段key
                    final String fieldkey = row.get("fieldkey");
                    // form中字段名称
                    final String fieldname = row.get("fieldname");
                    // 数据库字段名称
                    final String dbname = row.get("dbname");
                    // 表单中字段是否可视
                    final boolean layoutvisable = Boolean.parseBoolean(row.get("layoutvisable"));
                    // 返回行记录
                    return new Object[]{formobject, bizapp, entityobject, propertyname, propertydisplayname,
                            dbname, fieldkey, fieldname, layoutvisable};
                }
            }, rowMeta);
        }
        // Either null or the DataSet built over reportDataMap.
        return ds;
    }

    /**
     * 执行Form表单与字段使用关联分析构造
     * @param row 单据实体
     * @return 实体字段与表单布局字段的关联记录
     */
    private Collection<? extends Map<String, String>> executeFormUrlData(final Row row) {
        // 定义form表单信息集合
        final LinkedList<Map<String, String>> reportDataMap = new LinkedList<>();
        // 提取表单id
        final String formId = row.getString("id");
        // 提取表单number
        final String formNumber = row.getString("number");
        // 提取实体number
        final String entityNumber = row.getString("entitynumber");
        // 提取应用id
        final String bizAppId = row.getString("bizappid");
        // 提取实体id
        final String entityId = row.getString("entityobject");
        // 提取表单根控件
        FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
        // 提取实体元数据
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 提取普通字段属性
        final Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        // Form表单下布局中所有控件
        List<Control> controls = formRoot.getItems();

        // 布局中字段key与字段控件映射
        final Map<String, FieldEdit> fieldEditMap = new HashMap<>(1024);
        // The map is filled in place before the loop, so the lookups below see field controls at
        // any depth of the layout.
        assembleAllFields(controls, fieldEditMap);
        // Rows come from the entity's fields, not from the layout, so every entity field gets a
        // row even when no control shows it. Entity metadata comes from the number in the
        // basedatafield column, while the layout comes from the form's own number.
        for (final Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            Map<String, String> entityRow = new HashMap<>(6);
            entityRow.put("propertyname", entry.getKey());// 字段编号
            entityRow.put("dbname", entry.getValue().getAlias());// 数据库字段名
            entityRow.put("propertydisplayname", entry.getValue().getDisplayName().getLocaleValue());// 字段名称
            entityRow.put("bizapp", bizAppId);// 应用id
            entityRow.put("entityobject", entityId);// 实体id
            entityRow.put("formobject", formId);// 表单id
            // A control matches when its field key equals the property key, e.g. property qty with
            // a FieldEdit bound to field qty. fieldkey then reports the control's own key, which
            // can differ from that field key.
            FieldEdit fieldEdit = fieldEditMap.get(entry.getKey());
            if (fieldEdit != null) {
                entityRow.put("layoutvisable", "true");
                entityRow.put("fieldkey", fieldEdit.getKey());
                entityRow.put("fieldname", fieldEdit.getDisplayName().getLocaleValue());
            } else {
                // The flag only records whether a bound FieldEdit exists in the layout. It is
                // stored as text and parsed back to a boolean in query.
                entityRow.put("layoutvisable", "false");
            }
            // 增加记录项
            reportDataMap.add(entityRow);
        }
        // One map per entity field; empty when the entity has no fields.
        return reportDataMap;
    }

    /**
     * Walks the control tree depth first, descending into each container as soon as it is met and
     * before its later siblings. FieldEdit controls are recorded under their field key and other
     * controls are ignored. The same map is filled and returned.
     */
    private Map<String, FieldEdit> assembleAllFields(List<Control> controls, Map<String, FieldEdit> fieldEditMap) {
        // 迭代记录
        for (final Control control : controls) {
            // 是否存在布局控件
            if (control instanceof Container) {
                Container container = (Container) control;
                // 递归收集容器内字段
                assembleAllFields(container.getItems(), fieldEditMap);
            }else if(control instanceof FieldEdit){
                FieldEdit fieldEdit = (FieldEdit)control;
                // If two controls bind the same field key, the one met later in the walk replaces
                // the earlier one.
                fieldEditMap.put(fieldEdit.getFieldKey(), fieldEdit);
            }
        }
        return fieldEditMap;
    }
}
