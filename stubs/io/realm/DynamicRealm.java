// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of a store file read by class name and field name, as a migration sees them before they
 * become model objects.
 */
public class DynamicRealm {

    /** One class of the file: its field names and rows. */
    static final class Table {
        final String name;
        final String javaName;
        final Set<String> fields = new LinkedHashSet<>();
        final List<DynamicRealmObject> rows = new ArrayList<>();

        Table(String name, String javaName, Collection<String> fields) {
            this.name = name;
            this.javaName = javaName;
            this.fields.addAll(fields);
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final RealmSchema schema = new RealmSchema(this);

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        final Table table = table(className);
        if (table == null) {
            throw new IllegalArgumentException("Class does not exist in the Realm and cannot be queried: " + className);
        }
        return new RealmQuery<>(new RealmQuery.Source<DynamicRealmObject>() {
            @Override
            Iterable<DynamicRealmObject> rows() {
                return table.rows;
            }

            @Override
            Object value(DynamicRealmObject object, String path) {
                return object.values.get(path);
            }

            @Override
            void delete(DynamicRealmObject object) {
                table.rows.remove(object);
            }

            @Override
            void checkPath(String path) {
                if (!table.fields.contains(path)) {
                    throw new IllegalArgumentException("Invalid query: field '" + path + "' not found in class '" + table.name + "'.");
                }
            }
        });
    }

    Table addTable(String name, String javaName, Collection<String> fields) {
        Table table = new Table(name, javaName, fields);
        tables.put(name, table);
        return table;
    }

    void removeTable(String name) {
        tables.remove(name);
    }

    Collection<Table> tables() {
        return tables.values();
    }

    /**
     * The class of that name, or, when the file holds no such class but the app has a model class
     * of that name (a class the file never had rows of), a new empty one with that class's fields.
     */
    Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            Class<?> type = modelClass(name);
            if (type != null) {
                List<String> fields = new ArrayList<>();
                for (String field : RealmStore.ModelInfo.of(type).names) {
                    fields.add(field);
                }
                table = addTable(name, type.getName(), fields);
            }
        }
        return table;
    }

    /** The app's model class of that name: the one the file names, else one in the same package. */
    Class<?> modelClass(String name) {
        Table table = tables.get(name);
        if (table != null && !table.javaName.isEmpty()) {
            Class<?> type = load(table.javaName);
            if (type != null) {
                return type;
            }
        }
        for (Table other : tables.values()) {
            int dot = other.javaName.lastIndexOf('.');
            if (dot > 0) {
                Class<?> type = load(other.javaName.substring(0, dot + 1) + name);
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    private static Class<?> load(String className) {
        try {
            Class<?> type = Class.forName(className, false, DynamicRealm.class.getClassLoader());
            return RealmObject.class.isAssignableFrom(type) ? type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
