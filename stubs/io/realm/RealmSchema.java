// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.Collections;

/**
 * The classes of a store file during a migration.
 */
public class RealmSchema {

    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    /**
     * The class of that name, or null when there is none.
     */
    public RealmObjectSchema get(String className) {
        DynamicRealm.Table table = realm.table(className);
        return table == null ? null : new RealmObjectSchema(table);
    }

    /**
     * A new class without fields; an existing class of that name is kept.
     */
    public RealmObjectSchema create(String className) {
        DynamicRealm.Table table = realm.table(className);
        if (table == null) {
            table = realm.addTable(className, "", Collections.<String>emptyList());
        }
        return new RealmObjectSchema(table);
    }

    /**
     * Drops the class and its rows.
     */
    public void remove(String className) {
        realm.removeTable(className);
    }
}
