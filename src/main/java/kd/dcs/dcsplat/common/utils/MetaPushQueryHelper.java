/*
 * Builds the data center queries behind metadata pushing: clouds and apps by number or by id, and
 * the forms one user of one developer changed within a time window, turned into MetaType entries
 * that carry their app and cloud numbers. Every window query uses the same filter from changedBy:
 * the modifier, a half-open window on the modification time, and the developer. The app and cloud
 * queries join that filter with an id list by OR. Nothing is kept between calls.
 */
package kd.dcs.dcsplat.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.dcs.dcsplat.common.model.MetaType;

/**
 * 元数据推送的数据中心查询：云、应用及表单元数据（按修改人、修改时间和开发商过滤）
 */
public final class MetaPushQueryHelper {

    private static final String BIZCLOUD = "bos_devportal_bizcloud";

    private static final String BIZAPP = "bos_devportal_bizapp";

    /**
     * The fields every cloud and app query selects; modifier.name is loaded next to modifier so
     * that MetaPushTreeHelper can show the modifier by name.
     */
    private static final String INFO_FIELDS = "id,number,name,isv,modifydate,createdate,modifier,modifier.name";

    private MetaPushQueryHelper() {
    }

    /** Today, 00:00, by the server's clock. */
    public static Date today() {
        // The server's now is cut to the start of its day, so the result does not depend on the
        // caller's clock.
        return DateUtils.getZeroTimeOfDay(TimeServiceHelper.now());
    }

    /** The clouds of the data center with this number. */
    public static DynamicObject[] loadCloudInfosByNumber(String cloudNumber) {
        return BusinessDataServiceHelper.load(BIZCLOUD, INFO_FIELDS, new QFilter[]{new QFilter("number", "=", cloudNumber)});
    }

    /** The apps of the data center with this number. */
    public static DynamicObject[] loadAppInfosByNumber(String appNumber) {
        // Apps also select bizcloud, the cloud id that MetaPushTreeHelper uses to hang each app
        // under its cloud.
        return BusinessDataServiceHelper.load(BIZAPP, INFO_FIELDS + ",bizcloud", new QFilter[]{new QFilter("number", "=", appNumber)});
    }

    /**
     * The forms of the developer that the user changed in [start, end) ("yyyy-MM-dd HH:mm:ss"), each
     * with its app and cloud.
     */
    public static List<MetaType> loadMetaInfos(String modifierId, String start, String end, String isv) {
        // Forms keep their modifier in modifierid, while apps and clouds use modifier, so the
        // field names are passed in; end is exclusive, so a window from one midnight to the next
        // covers exactly one day.
        QFilter filter = changedBy("modifierid", "modifydate", modifierId, start, end, isv);
        List<MetaType> metaList = new ArrayList<>();
        for (DynamicObject form : BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,version,modifydate,modifierid,bizobjext,bizappid", filter.toArray())) {
            MetaType metaType = new MetaType();
            metaType.setId(form.getString("id"));
            metaType.setNumber(form.getString("number"));
            metaType.setName(form.getString("name"));
            metaType.setVersion(form.getString("version"));
            metaType.setModifyDate(form.getString("modifydate"));
            metaType.setModifier(form.getString("modifierid"));
            metaType.setBizObjExt(form.getString("bizobjext"));
            metaType.setAppId(form.getString("bizappid"));
            metaType.setAppNumber(form.getString("bizappid.number"));
            metaType.setCloudNumber(form.getString("bizappid.bizcloud.number"));
            metaList.add(metaType);
        }
        return metaList;
    }

    /** The apps with these ids, and those of the developer that the user changed in [start, end). */
    public static DynamicObject[] loadAppInfosById(Collection<String> appIds, String modifierId, String start, String end, String isv) {
        return BusinessDataServiceHelper.load(BIZAPP, INFO_FIELDS + ",bizcloud", byIdOrChanged(appIds, modifierId, start, end, isv));
    }

    /** The clouds with these ids, and those of the developer that the user changed in [start, end). */
    public static DynamicObject[] loadCloudInfosById(Collection<String> cloudIds, String modifierId, String start, String end, String isv) {
        return BusinessDataServiceHelper.load(BIZCLOUD, INFO_FIELDS, byIdOrChanged(cloudIds, modifierId, start, end, isv));
    }

    private static QFilter[] byIdOrChanged(Collection<String> ids, String modifierId, String start, String end, String isv) {
        // An app or cloud whose id is in ids comes back even when another user changed it, and one
        // the user changed in the window comes back even when its id is not listed.
        return new QFilter("id", "in", ids).or(changedBy("modifier", "modifydate", modifierId, start, end, isv)).toArray();
    }

    /** The rows of the developer whose modifier is the user and whose change time is in [start, end). */
    static QFilter changedBy(String modifierField, String dateField, String modifierId, String start, String end, String isv) {
        // All four conditions must hold, so a row changed by another user, outside [start, end),
        // or of another developer is left out.
        return new QFilter(modifierField, "=", modifierId).and(dateField, ">=", start).and(dateField, "<", end).and("isv", "=", isv);
    }
}
