package kd.bos.metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's design-time metadata: one item of the data center's design (a
 * form, its entity, an app, a cloud, a script or a rule) held as the fields of its row, the row
 * of the host entity (or table) that keeps that kind of item. DeployMetadata packs these, and
 * DcxmlSerializer writes them as plain XML, a field an element.
 */
public abstract class AbstractDesignMeta {

    /** The format of the dates in the rows. */
    protected static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, Object> values = new LinkedHashMap<>();

    public String getId() {
        Object id = values.get(idKey());
        return id == null ? null : id.toString();
    }

    public Date getModifyDate() {
        return date("modifydate");
    }

    public void setModifyDate(Date modifyDate) {
        values.put("modifydate", new SimpleDateFormat(DATE_TIME).format(modifyDate));
    }

    public Date getCreateDate() {
        return date("createdate");
    }

    /** Stand-in only: the host entity (or table) whose rows hold this kind of item. */
    public abstract String getEntityName();

    /** Stand-in only: the field of the row that holds the item's id. */
    public String idKey() {
        return "id";
    }

    /** Stand-in only: the fields of the item's row, by key. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The field as epoch milliseconds: a number, or a "yyyy-MM-dd HH:mm:ss" text; 0 when empty. */
    protected long millis(String key) {
        Object value = values.get(key);
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        if (value instanceof Number || value.toString().matches("-?\\d+")) {
            return Long.parseLong(value.toString());
        }
        Date date = date(key);
        return date == null ? 0L : date.getTime();
    }

    private Date date(String key) {
        Object value = values.get(key);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            String text = value.toString();
            return new SimpleDateFormat(DATE_TIME).parse(text.length() > DATE_TIME.length() ? text.substring(0, DATE_TIME.length()) : text);
        } catch (ParseException e) {
            throw new IllegalStateException("not a date: " + value, e);
        }
    }
}
