// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a main entity (header table and entries), stored in the in-memory H2 database.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private LocaleString displayName;

    public MainEntityType(String name, String tableName, Map<String, String> fields) {
        super(name, tableName, fields);
        displayName = new LocaleString(name);
    }

    /** The metadata's "name", else the entity number. */
    public LocaleString getDisplayName() {
        return displayName;
    }

    void setDisplayName(String name) {
        displayName = new LocaleString(name);
    }
}
