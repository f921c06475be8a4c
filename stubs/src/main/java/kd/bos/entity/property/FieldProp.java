package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's field property, as the seed's entity metadata describes it:
 * display name ("name"), column ("alias") and table group ("tableGroup"); the subclasses read
 * their own keys.
 */
public class FieldProp implements IDataEntityProperty {

    private MainEntityType parent;
    private String name;
    private JSONObject values;

    /** Stand-in only: the entity type fills the property from its metadata. */
    public void init(MainEntityType parent, String name, JSONObject values) {
        this.parent = parent;
        this.name = name;
        this.values = values;
    }

    /** Stand-in only: the property's metadata. */
    protected JSONObject values() {
        return values;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(values.getString("name"));
    }

    @Override
    public MainEntityType getParent() {
        return parent;
    }

    @Override
    public String getAlias() {
        return values.getString("alias");
    }

    @Override
    public String getTableGroup() {
        return values.getString("tableGroup");
    }
}
