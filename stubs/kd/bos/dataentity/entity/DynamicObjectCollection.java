// Stand-in for the Kingdee Cosmic platform (kd.bos): a list of DynamicObjects (an entity's entry rows, or query rows), stored in the in-memory H2 database.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Appends a new row of the entry type and returns it. */
    public DynamicObject addNew() {
        if (type == null) {
            throw new IllegalStateException("This collection has no row type: addNew() works on an entity's entry collection");
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
