package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's entity type, from the seed's entity metadata: display name
 * ("name"), table ("alias"), database route ("dbRouteKey") and fields ("properties", each with its
 * property class in kd.bos.entity.property as "type").
 */
public class MainEntityType {

    private final String name;
    private final JSONObject values;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name, JSONObject values) {
        this.name = name;
        this.values = values;
        JSONObject properties = values.getJSONObject("properties");
        for (String key : properties == null ? Set.<String>of() : properties.keySet()) {
            JSONObject property = properties.getJSONObject(key);
            try {
                FieldProp field = (FieldProp) Class.forName("kd.bos.entity.property." + property.getString("type")).getDeclaredConstructor().newInstance();
                field.init(this, key, property);
                fields.put(key, field);
            } catch (ReflectiveOperationException e) {
                throw new KDException("unknown property type " + property.getString("type") + " of " + name + "." + key);
            }
        }
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(values.getString("name"));
    }

    public String getAlias() {
        return values.getString("alias");
    }

    public String getDBRouteKey() {
        return values.getString("dbRouteKey");
    }

    /** The entity's fields by key, in the metadata's order. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }
}
