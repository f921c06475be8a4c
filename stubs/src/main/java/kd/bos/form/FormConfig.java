package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.Plugin;

/** Stand-in for the host platform's configuration of a form, from the seed's form metadata: its list form and plugins. */
public class FormConfig {

    private final JSONObject values;

    public FormConfig(JSONObject values) {
        this.values = values;
    }

    public String getListFormId() {
        return values.getString("listFormId");
    }

    /** The plugins ("plugins": className, enabled), in order. */
    public List<Plugin> getPlugins() {
        List<Plugin> plugins = new ArrayList<>();
        JSONArray entries = values.getJSONArray("plugins");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            plugins.add(new Plugin(entries.getJSONObject(i).getString("className"), entries.getJSONObject(i).getBooleanValue("enabled")));
        }
        return plugins;
    }
}
