package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform's form data model: the fields the form registry names, each with
 * its type ("text" or "boolean"); a boolean field starts false, the others empty.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private final JSONObject types;
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected AbstractFormDataModel(JSONObject types) {
        this.types = types == null ? new JSONObject() : types;
        for (String key : this.types.keySet()) {
            values.put(key, "boolean".equals(this.types.getString(key)) ? Boolean.FALSE : null);
        }
    }

    @Override
    public Object getValue(String key) {
        return values.get(checked(key));
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(checked(key), value);
    }

    /** Stand-in only: the value the user types, converted to the field's type. */
    public void setText(String key, String text) {
        String type = types.getString(checked(key));
        setValue(key, "boolean".equals(type) ? Boolean.valueOf(text) : text);
    }

    private String checked(String key) {
        if (!types.containsKey(key)) {
            throw new IllegalArgumentException("the form has no field " + key);
        }
        return key;
    }
}
