// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the stored model classes. A stored ("managed") object is the very instance the store
 * keeps, so its setters change stored data; an object that findFirst returns is its own object
 * over such a row, with its own change listeners, as in Realm; an object made with new stays
 * unmanaged until it is copied in. The fields below belong to the store and are never stored
 * themselves.
 */
public abstract class RealmObject implements RealmModel {

    /** The store that keeps this instance, or null while unmanaged. */
    RealmStore store;
    /** The store's own key of this row, unique within the store. */
    long rowKey;
    /** For an object that findFirst returned: the stored instance it reads and writes; else null. */
    RealmObject row;
    /**
     * The field values as of the last commit, to tell which fields a commit changed; for an
     * object over a row, as of its last read of the row, to tell which fields it changed.
     */
    Object[] committedValues;
    /** Set once the object is deleted from its store. */
    boolean removed;
    final List<RealmObjectChangeListener<RealmModel>> changeListeners = new CopyOnWriteArrayList<>();

    /**
     * False once the object has been deleted; unmanaged objects are valid.
     */
    public final boolean isValid() {
        return !removed;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }

    /**
     * The listener is called on the main thread after each commit that changes this object.
     */
    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!changeListeners.contains(listener)) {
            changeListeners.add((RealmObjectChangeListener<RealmModel>) listener);
        }
    }

    public final void removeAllChangeListeners() {
        changeListeners.clear();
    }
}
