/*
 * Resolves application ids from cloud identifiers by querying bos_devportal_bizapp. The Object
 * overload matches apps by cloud number, using a fixed list of numbers plus any comma-separated
 * numbers in its argument. The Collection overload matches by cloud id, and assembleDefaultBizApp
 * passes a fixed id set into it. Each method returns a new HashSet of app id strings, with
 * duplicates collapsed.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import java.util.Collection;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/*
 * 表单助手业务帮助类
 *
 */
public final class FormAssistantBusinessHelper {

    /**
     * Logger
     */
    private final static Log log = LogFactory.getLog(FormAssistantBusinessHelper.class);

    /**
     * 按云编号组装应用id集合
     * @param bizCloudParam 逗号分隔的云编号
     * @return 应用id集合
     */
    public static Collection<String> assembleBizApp(final Object bizCloudParam) {
        // 定义应用id集合
        final Collection<String> bizAppColl = new HashSet<>(1024);
        // 默认云编号集合
        final Collection<String> bizCloudColl = new HashSet<>(1024);
        // These eight numbers are queried on every call, so the argument can only widen the
        // result, and a null or blank argument still returns the apps of these clouds.
        bizCloudColl.add("FI");
        bizCloudColl.add("BAMP");
        bizCloudColl.add("PUR");
        bizCloudColl.add("MMC");
        bizCloudColl.add("MACC");
        bizCloudColl.add("QMC");
        bizCloudColl.add("MPSCMM");
        bizCloudColl.add("SCMC");
        // Only KDException is caught and logged; numbers gathered before it stay in the set and
        // the query still runs.
        try {
            if (bizCloudParam != null && !"".equals(bizCloudParam)) {
                // 提取传入的云编号
                final String bizCloudString = bizCloudParam.toString();
                // 判定云框是否为空
                if (StringUtils.isNotBlank(bizCloudString)) {
                    // 分割所有云
                    final String[] bizCloudStrings = bizCloudString.split(",");
                    // 循环增加所有云集合
                    for (final String s : bizCloudStrings) {
                        // Pieces are not trimmed, so "FI, PUR" yields FI and " PUR", while empty
                        // pieces from ",," or a trailing comma are dropped.
                        if (StringUtils.isNotEmpty(s)) {
                            // 放入云集合
                            bizCloudColl.add(s);
                        }
                    }
                }
            }
        } catch (final KDException exception) {
            // 获取异常情况
            log.warn("getBizCloud#exception:{}", String.valueOf(exception.getMessage()));
        }
        // The guard keeps the JSON serialization from running when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("UnitTestBusinessHelper#assembleBizApp#bizCloudColl:{}", SerializationUtils.toJsonString(bizCloudColl));
        }
        // 通过云编号查询应用id
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_devportal_bizapp", "bos_devportal_bizapp", "id", new QFilter[]{new QFilter("bizcloud.number", "in", bizCloudColl)}, "id")) {
            // Ids are collected into a set, so an app returned more than once is kept once.
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                // 查询的应用id
                final String id = row.getString("id");
                // 放入应用id集合
                bizAppColl.add(id);
            }
        }
        if (log.isInfoEnabled()) {
            log.info("UnitTestBusinessHelper#assembleBizApp#bizAppColl:{}", SerializationUtils.toJsonString(bizAppColl));
        }
        return bizAppColl;
    }

    /**
     * Passes seven fixed cloud ids through the Collection overload, so they are matched against
     * bizcloud.id, not against cloud numbers.
     */
    public static Collection<String> assembleDefaultBizApp() {
        // 默认云id集合
        final Collection<String> bizCloudIds = new HashSet<>(64);
        bizCloudIds.add("83bfebc8000002ac");
        bizCloudIds.add("0QLCSO6KKZC9");
        bizCloudIds.add("0M7E/M=ND0R5");
        bizCloudIds.add("064+AN2C808V");
        bizCloudIds.add("0US0SDV1ZY5=");
        bizCloudIds.add("/I7NEN/7XUFC");
        bizCloudIds.add("d746ccf2000145ac");
        return assembleBizApp(bizCloudIds);
    }

    /**
     * 按云id组装应用id集合
     * @param bizCloudIds 云id集合
     * @return 应用id集合
     */
    public static Collection<String> assembleBizApp(final Collection<String> bizCloudIds) {
        // 定义应用id集合
        final Collection<String> bizAppColl = new HashSet<>(1024);
        // 通过云id查询应用id
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bos_devportal_bizapp", "bos_devportal_bizapp", "id", new QFilter[]{new QFilter("bizcloud.id", "in", bizCloudIds)}, "id")) {
            // Same loop as the number-based overload, but here the argument alone decides the
            // clouds and no fixed set is added.
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                // 查询的应用id
                final String id = row.getString("id");
                // 放入应用id集合
                bizAppColl.add(id);
            }
        }
        return bizAppColl;
    }
}
