package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's property (field) of an entity. A property with no metadata
 * behind it (a form field's, say) shows its name, belongs to no entity type and has no column.
 */
public interface IDataEntityProperty {

    String getName();

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The entity type that holds the property, or null. */
    default MainEntityType getParent() {
        return null;
    }

    /** The property's column in its table, or null. */
    default String getAlias() {
        return null;
    }

    /** The group of a field kept in a split table of its entity, or null. */
    default String getTableGroup() {
        return null;
    }

    default Class<?> getPropertyType() {
        return Object.class;
    }
}
