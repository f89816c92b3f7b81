// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

/**
 * What one commit changed on one object.
 */
public interface ObjectChangeSet {
    /**
     * Names of the fields whose values changed; empty when the object was deleted.
     */
    String[] getChangedFields();
}
