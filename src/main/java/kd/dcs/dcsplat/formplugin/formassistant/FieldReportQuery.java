/*
 * Builds a report that lists, for each selected entity of the base or bill form model, every field
 * with the table, column, database route and instance that store it, plus its length or precision
 * details. query turns the report filters into a QFilter on bos_entityobject and picks the scope
 * by entity first, then app, then cloud, then a default app set. For each matching entity it calls
 * executeFieldData, which reads the entity metadata and returns one string map per field. A
 * failure on one entity goes into a shared message buffer that is logged once at the end, so the
 * report continues. The collected maps become a thirteen-column string DataSet, or null when
 * nothing was gathered.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实体字段与数据库属性报表
 */
public final class FieldReportQuery extends AbstractReportListDataPlugin {

    /**
     * Used only for the single warning that carries the combined failure messages of all entities.
     */
    private static final Log log = LogFactory.getLog(FieldReportQuery.class);

    /**
     * 报表-数据获取实现
     *
     * @param reportQueryParam reportQueryParam不能为空
     * @param pageCache        pageCache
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
        // 查询标准模型/单据模型下实体
        qFilter.and(new QFilter("modeltype", "in", new String[]{"BaseFormModel", "BillFormModel"}));
        // 获取报表参数
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Each lookup returns null when the user left that filter out, and the branches below test
        // these nulls in a fixed order: entity, then app, then cloud.
        FilterItemInfo bizcloudfilter = filterInfo.getFilterItem("bizcloudfilter.id");// 云
        FilterItemInfo bizAppFilter = filterInfo.getFilterItem("bizappfilter.id");// 应用过滤
        FilterItemInfo entityfilter = filterInfo.getFilterItem("entityfilter.id");// 实体过滤
        // 字段类型过滤
        FilterItemInfo propertyTypeFilter = filterInfo.getFilterItem("propertytypefilter");// 字段类型
        // Each set is filled by its own path: bizEntityIds from the entity filter, bizCloudIds
        // from the cloud filter, and bizAppIds from the app filter, the clouds' apps or the
        // default apps.
        Collection<String> bizCloudIds = new HashSet<>(1024);// 云id集合
        Collection<String> bizAppIds = new HashSet<>(1024);// 应用id集合
        Collection<String> bizEntityIds = new HashSet<>(1024);// 实体id集合
        // A chosen entity overrides any app or cloud choice, so the other two filters are not read
        // at all in this branch.
        if (entityfilter != null) {// 选择了实体
            // 获取value值为实体id
            Object value = entityfilter.getValue();
            // A value that is neither a String nor a List, such as null, leaves bizEntityIds
            // empty. Because bizAppIds and bizCloudIds are also empty on this path, no id or app
            // condition is added and every base or bill form entity is queried.
            if (value instanceof String) {
                // 单个实体：String类型
                bizEntityIds.add(value.toString());
            } else if (value instanceof List) {
                // 多个实体：ArrayList类型
                bizEntityIds.addAll((List<String>) value);
            }
        } else {
            // 选择了应用
            if (bizAppFilter != null) {
                // 获取value值为应用id
                Object value = bizAppFilter.getValue();
                // An app choice takes precedence over a cloud choice and gets the same String or
                // List handling; an unrecognised value leaves both id sets empty, so no app
                // condition is added.
                if (value instanceof String) {
                    // 单个应用：String类型
                    bizAppIds.add(value.toString());
                } else if (value instanceof List) {
                    // 多个应用:ArrayList类型
                    bizAppIds.addAll((List<String>) value);
                }
            } else if (bizcloudfilter != null) {
                // 选择了云
                // 获取value值为云id
                Object value = bizcloudfilter.getValue();
                // Cloud ids resolve through the Collection overload, which matches apps by
                // bizcloud.id. If those clouds have no apps, bizAppIds stays empty and the app
                // condition below matches no entity.
                if (value instanceof String) {
                    // 单个云：String类型
                    bizCloudIds.add(value.toString());
                } else if (value instanceof List) {
                    // 多个云框：ArrayList类型
                    bizCloudIds.addAll((List<String>) value);
                }
                // 通过云查询应用id集合
                bizAppIds.addAll(FormAssistantBusinessHelper.assembleBizApp(bizCloudIds));
            } else {
                // 默认应用
                bizAppIds.addAll(FormAssistantBusinessHelper.assembleDefaultBizApp());
            }
        }
        // 是否存在实体
        if (!bizEntityIds.isEmpty()) {
            // 实体
            qFilter.and(new QFilter("id", "in", bizEntityIds));
        } else {
            // 是否存在应用
            if (!bizAppIds.isEmpty() || !bizCloudIds.isEmpty()) {
                // 应用
                qFilter.and(new QFilter("bizappid.id", "in", bizAppIds));
            }
        }
        // 字段类型过滤集合
        Collection<Class<?>> propertyTypes = new HashSet<>(16);
        // 获取字段类型过滤
        if (propertyTypeFilter != null) {
            // Only the keys priceproperty and amountproperty map to classes and any other value
            // adds nothing. An empty propertyTypes later means no type filtering, so a selection
            // of only unrecognised types lists every field.
            Object value = propertyTypeFilter.getValue();
            // 是否存在字段类型
            if (value instanceof String) {
                // 字符串型
                if ("priceproperty".equals(value)) {
                    // 存在 PriceProp.class
                    propertyTypes.add(PriceProp.class);
                } else if ("amountproperty".equals(value)) {
                    // 存在 AmountProp.class
                    propertyTypes.add(AmountProp.class);
                }
            } else if (value instanceof List) {
                // 集合型
                List<String> propertyTypeValues = (List<String>) value;
                // Several selections are mapped one by one; choosing the same key twice adds its
                // class once because propertyTypes is a set.
                for (String e : propertyTypeValues) {
                    // 存在 PriceProp.class
                    if ("priceproperty".equals(e)) {
                        propertyTypes.add(PriceProp.class);
                    } else if ("amountproperty".equals(e)) {
                        // 存在 AmountProp.class
                        propertyTypes.add(AmountProp.class);
                    }
                }
            }
        }
        // 获取帐套信息
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        // 定义异常字符串错误消息
        StringBuilder exceptionString = new StringBuilder();
        // 查询符合条件的实体信息
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_entityobject", "bos_entityobject",
                "id,number,modeltype,bizappid,dentityid", new QFilter[]{qFilter}, "bizappid.id")) {
            // The outer try-with-resources closes the DataSet. This inner catch keeps a
            // RuntimeException from the iteration itself from escaping, so entities read before it
            // still reach the report.
            try {
                // 迭代实体
                while (dataSet.hasNext()) {
                    // 当前实体记录
                    Row entry = dataSet.next();
                    String entityId = entry.getString("id");// 实体id
                    // Passed through unchanged into the bizapp column of every field row of this
                    // entity.
                    String bizAppId = entry.getString("bizappid");// 实体应用id
                    // 1、判定实体是否有效
                    if (entityId == null || entityId.isEmpty()) {
                        // Rows without an id cannot be resolved to metadata, so they are skipped
                        // without a message.
                        continue;
                    }
                    // The rows of one entity are added only after executeFieldData returns, so an
                    // entity that fails midway contributes no rows while the remaining entities
                    // continue.
                    try {
                        // 收集实体字段及数据库属性
                        Collection<Map<String, String>> entityDatas = executeFieldData(account, bizAppId, entityId, propertyTypes);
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
        // Messages were appended with no separator, so two failures with messages A and B appear
        // as AB, and a null message appends the text null.
        if (exceptionString.length() > 0) {
            log.warn("query#exception:{}", exceptionString);
        }
        // Stays null when no entity produced a row, so callers get null rather than an empty
        // DataSet.
        DataSet ds = null;
        // 是否存在报表记录
        if (!reportDataMap.isEmpty()) {
            // 1、迭代报表记录
            Iterator<Map<String, String>> mapIterator = reportDataMap.iterator();
            // 2、创建报表字段类型
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("entityobject", DataType.StringType),// 实体
                    new Field("entitytype", DataType.StringType),// 实体名称
                    new Field("dbroute", DataType.StringType),// 库
                    new Field("tablename", DataType.StringType),// 表
                    new Field("dbname", DataType.StringType),// 数据库字段名
                    // 实体字段属性
                    new Field("propertyname", DataType.StringType),// 字段编号
                    new Field("propertydisplayname", DataType.StringType),// 字段名称
                    new Field("bizapp", DataType.StringType),// 字段所属应用
                    // 数据库属性
                    new Field("dbinstance", DataType.StringType),// 数据实例
                    new Field("maxlength", DataType.StringType),// 最大长度
                    new Field("minlength", DataType.StringType),// 最小长度
                    new Field("precision", DataType.StringType),// 精度
                    new Field("scale", DataType.StringType),});// 小数位
            // The iterator reads reportDataMap lazily. The array order must match the Field order
            // in rowMeta; for example, the ninth value is dbinstance. Keys a row lacks, such as
            // precision on a text field, become null cells.
            ds = Algo.create("PurStockAvailableMatchBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {

                /**
                 * Returns {@code true} if the iteration has more elements.
                 *
                 * @return {@code true} if the iteration has more elements
                 */
                @Override
                public boolean hasNext() {
                    // Delegates directly, so the DataSet holds exactly one row per map in
                    // reportDataMap, in list order.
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
                    // 实体
                    final String entityObject = row.get("entityobject");
                    // 实体名称
                    final String entityType = row.get("entitytype");
                    // 库
                    final String dbroute = row.get("dbroute");
                    // 表
                    final String tablename = row.get("tablename");
                    // 数据库字段名
                    final String dbname = row.get("dbname");
                    // 字段编号
                    final String propertyName = row.get("propertyname");
                    // 字段名称
                    final String propertyDisplayName = row.get("propertydisplayname");
                    // 字段所属应用
                    final String bizApp = row.get("bizapp");
                    // 数据库实例
                    final String dbInstance = row.get("dbinstance");
                    // 最大长度
                    final String maxlength = row.get("maxlength");
                    // 最小长度
                    final String minlength = row.get("minlength");
                    // 精度
                    final String precision = row.get("precision");
                    // 小数位
                    final String scale = row.get("scale");
                    // 返回行记录
                    return new Object[]{entityObject, entityType, dbroute, tablename, dbname, propertyName, propertyDisplayName, bizApp, dbInstance, maxlength, minlength, precision, scale};
                }
            }, rowMeta);
        }
        // Either null or the DataSet built over reportDataMap.
        return ds;
    }

    /**
     * 收集实体字段及其数据库属性
     *
     * @param account       帐套
     * @param bizAppId      应用id
     * @param entityId      实体id
     * @param propertyTypes 字段类型过滤，为空时不过滤
     * @return 字段记录集合
     */
    private Collection<Map<String, String>> executeFieldData(final Account account, final String bizAppId, final String entityId, final Collection<Class<?>> propertyTypes) {

        // 定义实体记录集合
        final LinkedList<Map<String, String>> reportDataMap = new LinkedList<>();
        // 单表结果集合
        Map<String, String> entityRow = null;
        // 提取实体
        final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // 提取分库路由键
        final String dbRouteKey = mainEntityType.getDBRouteKey();
        // 提取实体所有字段
        final Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // 路由对应的数据库实例
        final DBInstance dbInstance = account.getDBInstanceByRouteKey(dbRouteKey);
        // The metadata is looked up by entity id, and the account's DB instance for the entity's
        // route key is resolved once before the loop. Each entry of getAllFields then yields one
        // map if it has a table alias and passes the type filter. The map keys are exactly those
        // read by the row iterator in query.
        for (final Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            final String entryKey = entry.getKey();
            final IDataEntityProperty entryValue = entry.getValue();
            // 提取表名
            String tableName = entryValue.getParent().getAlias();
            // A field whose parent type has no alias has no table to report, so it yields no row.
            if (tableName == null || tableName.isEmpty()) {
                continue;
            }
            // 分组表名拼接
            String tableGroup = entryValue.getTableGroup();
            if (tableGroup != null && !tableGroup.isEmpty()) {
                // With parent alias T_DEMO and table group 2 the reported table is T_DEMO_2;
                // fields without a group keep the plain parent alias.
                tableName = tableName + "_" + tableGroup;
            }
            // 单表描述信息
            entityRow = new HashMap<>(8);
            // A new map per field is needed because every map is kept in the result list; reusing
            // one map would make all rows the same.
            entityRow.put("entityobject", entityId);// 实体id
            entityRow.put("bizapp", bizAppId);// 应用id
            // The route key belongs to the entity, so every field of one entity reports the same
            // route and therefore the same instance.
            entityRow.put("dbroute", dbRouteKey);// 实体分库键
            entityRow.put("tablename", tableName);// 表名
            entityRow.put("dbname", entryValue.getAlias());// 数据库字段名
            // 字段相关描述属性
            entityRow.put("dbinstance", dbInstance.getDBInsatnce());// 数据库实例
            // Taken from the field's parent type, so fields with different parents in the same
            // entity can carry different names here.
            entityRow.put("entitytype", entryValue.getParent().getDisplayName().getLocaleValue());// 实体名称
            entityRow.put("propertyname", entryKey);// 字段key
            entityRow.put("propertydisplayname", entryValue.getDisplayName().getLocaleValue());// 字段名称
            // 数据库字段属性
            if (entryValue instanceof TextProp) {
                // 长度最大值
                int maxLength = ((TextProp) entryValue).getMaxLenth();
                // Only text properties fill the two length keys, stored as decimal strings because
                // every report column is a string.
                entityRow.put("maxlength", String.valueOf(maxLength));// 最大长度
                // 长度最小值
                int minLength = ((TextProp) entryValue).getMinLenth();
                entityRow.put("minlength", String.valueOf(minLength));// 最小长度
            } else if (entryValue instanceof DecimalProp) {
                // 精度值
                int precision = ((DecimalProp) entryValue).getPrecision();
                // Only decimal properties fill precision and scale; a property matching neither
                // branch leaves all four keys absent.
                entityRow.put("precision", String.valueOf(precision));// 精度
                // 小数位
                int scale = ((DecimalProp) entryValue).getScale();
                entityRow.put("scale", String.valueOf(scale));// 小数位
            }
            // An empty set means no recognised type was chosen, so every field row is kept.
            if (propertyTypes.isEmpty()) {
                // 放入集合中
                reportDataMap.add(entityRow);
            } else {
                // The check compares exact runtime classes, so a property whose class is a
                // subclass of PriceProp or AmountProp does not match.
                if (propertyTypes.contains(entryValue.getClass())) {
                    // 放入集合中
                    reportDataMap.add(entityRow);
                }
            }
        }
        // Empty when the entity has no field with a table alias or no field passes the type
        // filter.
        return reportDataMap;
    }

}
