package kd.bos.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's form metadata cache, filled from the seed's "formMetadata":
 * per form number its configuration (listFormId, plugins), the configurations of its list ("list")
 * and mobile list ("mobList"), and its layout ("items", each a control with "type", "key" and, for
 * a container, its own "items"; a FieldEdit also "fieldKey" and "displayName").
 */
public class FormMetadataCache {

    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    /** Stand-in only: replaces the metadata with the seed's. */
    public static void load(JSONObject metadata) {
        FORMS.clear();
        if (metadata != null) {
            metadata.forEach((number, form) -> FORMS.put(number, (JSONObject) form));
        }
    }

    /** The form's layout, or null when there is no such form. */
    public static FormRoot getRootControl(String number) {
        JSONObject form = FORMS.get(number);
        if (form == null) {
            return null;
        }
        FormRoot root = new FormRoot();
        root.setKey(number);
        addItems(root, form.getJSONArray("items"));
        return root;
    }

    private static void addItems(Container container, JSONArray items) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = new JSONObject(new LinkedHashMap<>(items.getJSONObject(i)));
            JSONArray children = (JSONArray) item.remove("items");
            Control control = item.toJavaObject(FormView.controlClass(item.getString("type")));
            container.getItems().add(control);
            if (control instanceof Container) {
                addItems((Container) control, children);
            }
        }
    }

    public static FormConfig getFormConfig(String number) {
        return config(FORMS.get(number));
    }

    public static FormConfig getListFormConfig(String number) {
        return FORMS.containsKey(number) ? config(FORMS.get(number).getJSONObject("list")) : null;
    }

    public static FormConfig getMobListFormConfig(String number) {
        return FORMS.containsKey(number) ? config(FORMS.get(number).getJSONObject("mobList")) : null;
    }

    private static FormConfig config(JSONObject values) {
        return values == null ? null : new FormConfig(values);
    }
}
