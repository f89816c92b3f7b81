// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.Map;

/**
 * One row of a migration's dynamic view, read and written by field name.
 */
public class DynamicRealmObject {

    final DynamicRealm.Table table;
    final long rowKey;
    final Map<String, Object> values;

    DynamicRealmObject(DynamicRealm.Table table, long rowKey, Map<String, Object> values) {
        this.table = table;
        this.rowKey = rowKey;
        this.values = values;
    }

    private void check(String fieldName) {
        if (!table.fields.contains(fieldName)) {
            throw new IllegalArgumentException("Field not found: " + fieldName + " in class " + table.name);
        }
    }

    public void set(String fieldName, Object value) {
        check(fieldName);
        if (value instanceof DynamicRealmObject) {
            DynamicRealmObject linked = (DynamicRealmObject) value;
            value = new RealmStore.Ref(linked.table.name, linked.rowKey);
        }
        values.put(fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        check(fieldName);
        values.put(fieldName, value);
    }

    /**
     * A null value reads as 0.
     */
    public int getInt(String fieldName) {
        check(fieldName);
        Object value = values.get(fieldName);
        if (value != null && !(value instanceof Number)) {
            throw new IllegalArgumentException("Field " + fieldName + " does not hold a number");
        }
        return value == null ? 0 : ((Number) value).intValue();
    }
}
