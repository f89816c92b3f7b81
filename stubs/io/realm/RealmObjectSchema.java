// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The fields of one class during a migration. Adding a field gives every row its default value;
 * keys, indexes and nullability only describe the file, whose rows are matched to model fields by
 * name when the store opens (a null in a primitive field then leaves the field's default).
 */
public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final DynamicRealm.Table table;

    RealmObjectSchema(DynamicRealm.Table table) {
        this.table = table;
    }

    private RealmObjectSchema add(String fieldName, Object initialValue) {
        if (table.fields.add(fieldName)) {
            for (DynamicRealmObject row : table.rows) {
                row.values.put(fieldName, initialValue instanceof List ? new ArrayList<Object>() : initialValue);
            }
        }
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean required = fieldType.isPrimitive() || Arrays.asList(attributes).contains(FieldAttribute.REQUIRED)
                || Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY);
        return add(fieldName, required ? defaultValue(fieldType) : null);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, null);
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> elementType) {
        return add(fieldName, new ArrayList<Object>());
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (table.fields.remove(fieldName)) {
            for (DynamicRealmObject row : table.rows) {
                row.values.remove(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        if (table.fields.remove(currentFieldName)) {
            table.fields.add(newFieldName);
            for (DynamicRealmObject row : table.rows) {
                row.values.put(newFieldName, row.values.remove(currentFieldName));
            }
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return this;
    }

    /**
     * Applies the function to every row of the class.
     */
    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : new ArrayList<>(table.rows)) {
            function.apply(row);
        }
        return this;
    }

    private static Object defaultValue(Class<?> type) {
        Class<?> boxed = RealmStore.box(type);
        if (boxed == Boolean.class) {
            return Boolean.FALSE;
        } else if (boxed == Integer.class) {
            return 0;
        } else if (boxed == Long.class) {
            return 0L;
        } else if (boxed == Double.class) {
            return 0.0;
        } else if (boxed == Float.class) {
            return 0f;
        } else if (boxed == Short.class) {
            return (short) 0;
        } else if (boxed == Byte.class) {
            return (byte) 0;
        } else if (boxed == String.class) {
            return "";
        } else if (boxed == Date.class) {
            return new Date(0);
        }
        return null;
    }
}
