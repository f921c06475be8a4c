package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Stand-in for the host platform's form data model: the header fields the form registry names
 * and its entries with their fields, each field with its type ("text", "boolean", "long",
 * "integer", "decimal", "date", "combo" (a drop-down, its value held as text), "mulcombo" (a
 * multi-select drop-down, held as ",a,b,"), or "basedata:entity", which holds the referenced row).
 * A field given as {"type": t, "default": v} starts with v (a date "today": today, 00:00, by the
 * server's clock); otherwise a boolean field starts false, the others empty. Changing a value
 * raises propertyChanged, except between beginInit and endInit.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, String> entryOf = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean initializing;
    private Consumer<PropertyChangedArgs> changeListener = e -> {
    };

    protected AbstractFormDataModel(JSONObject fields) {
        this(fields, null);
    }

    protected AbstractFormDataModel(JSONObject fields, JSONObject entryFields) {
        if (fields != null) {
            fields.forEach(this::define);
        }
        if (entryFields != null) {
            for (String entry : entryFields.keySet()) {
                entries.put(entry, new DynamicObjectCollection());
                currentRows.put(entry, -1);
                entryFields.getJSONObject(entry).forEach((key, type) -> {
                    define(key, type);
                    entryOf.put(key, entry);
                });
            }
        }
        for (String key : types.keySet()) {
            if (!entryOf.containsKey(key)) {
                values.put(key, initial(key));
            }
        }
    }

    /** Stand-in only: the view hears each change of a value. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    private void define(String key, Object type) {
        if (type instanceof JSONObject) {
            defaults.put(key, ((JSONObject) type).get("default"));
            type = ((JSONObject) type).getString("type");
        }
        types.put(key, String.valueOf(type));
    }

    private Object initial(String key) {
        if (defaults.containsKey(key)) {
            return "today".equals(defaults.get(key)) ? DateUtils.truncate(TimeServiceHelper.now(), Calendar.DATE) : convert(key, defaults.get(key));
        }
        return "boolean".equals(types.get(key)) ? Boolean.FALSE : null;
    }

    /** Values set from here on raise no propertyChanged, until endInit. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public Object getValue(String key) {
        if (entryOf.containsKey(checked(key))) {
            return getValue(key, getEntryCurrentRowIndex(entryOf.get(key)));
        }
        return values.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (!entryOf.containsKey(checked(key))) {
            return values.get(key);
        }
        DynamicObject row = getEntryRowEntity(entryOf.get(key), rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (entryOf.containsKey(checked(key))) {
            setValue(key, value, getEntryCurrentRowIndex(entryOf.get(key)));
            return;
        }
        Object old = values.get(key);
        Object converted = convert(key, value);
        values.put(key, converted);
        changed(key, old, converted);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        if (!entryOf.containsKey(checked(key))) {
            setValue(key, value);
            return;
        }
        DynamicObject row = getEntryRowEntity(entryOf.get(key), rowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException("entry " + entryOf.get(key) + " has no row " + rowIndex);
        }
        Object old = row.get(key);
        Object converted = convert(key, value);
        row.set(key, converted);
        changed(key, old, converted);
    }

    private void changed(String key, Object old, Object value) {
        if (!initializing && !Objects.equals(old, value)) {
            changeListener.accept(new PropertyChangedArgs(key));
        }
    }

    /** Stand-in only: the value the user types, converted to the field's type. */
    public void setText(String key, String text) {
        setText(key, text, -1);
    }

    /** Stand-in only: the value the user types into a row of an entry. */
    public void setText(String key, String text, int rowIndex) {
        String type = types.get(checked(key));
        Object value = text;
        if ("boolean".equals(type)) {
            value = Boolean.valueOf(text);
        } else if (text == null || text.isEmpty()) {
            value = null;
        }
        if (rowIndex < 0) {
            setValue(key, value);
        } else {
            setValue(key, value, rowIndex);
        }
    }

    /** Numbers, dates and references take the field's type; other values are kept as given. */
    private Object convert(String key, Object value) {
        String type = types.get(key);
        if (value == null || value instanceof DynamicObject || "".equals(value) && !"text".equals(type)) {
            return "".equals(value) ? null : value;
        }
        switch (type) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
                return new BigDecimal(value.toString().trim());
            case "combo":
                return value.toString();
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "mulcombo":
                return "," + String.join(",", Arrays.stream(value.toString().split(",")).filter(v -> !v.isEmpty()).toArray(String[]::new)) + ",";
            case "date":
                return value instanceof java.util.Date ? value : com.alibaba.fastjson.JSON.parseObject('"' + value.toString() + '"', java.util.Date.class);
            default:
                if (type.startsWith("basedata:")) {
                    return BusinessDataServiceHelper.loadSingle(value, type.substring("basedata:".length()));
                }
                return value;
        }
    }

    private String checked(String key) {
        if (!types.containsKey(key)) {
            throw new IllegalArgumentException("the form has no field " + key);
        }
        return key;
    }

    private DynamicObjectCollection entry(String entryKey) {
        DynamicObjectCollection rows = entries.get(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("the form has no entry " + entryKey);
        }
        return rows;
    }

    private DynamicObject newRow(String entryKey) {
        Map<String, Object> row = new LinkedHashMap<>();
        entryOf.forEach((field, entry) -> {
            if (entry.equals(entryKey)) {
                row.put(field, initial(field));
            }
        });
        return new DynamicObject(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        entry(entryKey).add(newRow(entryKey));
        int index = entry(entryKey).size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    /** Creates one row for each row index from 0 to the highest the setter holds, in index order. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<Integer> created = new ArrayList<>();
        for (Map<String, Object> fields : setter.rows()) {
            DynamicObject row = newRow(entryKey);
            fields.forEach((key, value) -> row.set(checked(key), convert(key, value)));
            entry(entryKey).add(row);
            created.add(entry(entryKey).size() - 1);
        }
        return created.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry(entryKey).size()) {
                entry(entryKey).remove(sorted[i]);
            }
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), entry(entryKey).size() - 1));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = entry(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        entry(entryKey);
        return currentRows.get(entryKey);
    }

    /** Stand-in only: the grid moves the current row when the user selects or clicks a row. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        entry(entryKey);
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entry(entryKey).size();
    }

    /** The rows are kept in place; the grid shows what the collection holds. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** Stand-in only: the header values, by key. */
    public Map<String, Object> getValues() {
        return values;
    }
}
