// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

/**
 * A handle on the app's one store. Every thread gets its own handle, as in Realm; all handles of
 * the default configuration share one store, whose objects are the model instances themselves.
 * close() leaves a handle and its objects usable, and may be called more than once.
 */
public class Realm implements Closeable {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static RealmStore defaultStore;
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<>();

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Starts a new app process's use of Realm: the store is read again from the context's files
     * folder when it is first opened.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
        defaultStore = null;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File getFilesDir() {
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        if (defaultStore != null && !defaultStore.matches(configuration)) {
            defaultStore = null;
        }
        defaultConfiguration = configuration;
    }

    /**
     * Without Realm.init the store lives in memory only.
     */
    private static synchronized RealmStore defaultStore() {
        if (defaultStore == null) {
            defaultStore = new RealmStore(defaultConfiguration);
        }
        return defaultStore;
    }

    public static Realm getDefaultInstance() {
        RealmStore store = defaultStore();
        Realm realm = threadInstance.get();
        if (realm == null || realm.store != store) {
            realm = new Realm(store);
            threadInstance.set(realm);
        }
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store.source(clazz));
    }

    /**
     * A new stored object of the class under the given primary key, which must not be taken.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.createObject(clazz, primaryKeyValue);
    }

    /**
     * Stores the object's field values under its primary key (updating the stored object with that
     * key, or storing a new one) and does the same for the objects it links to. Returns the stored
     * object.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return store.copyToRealmOrUpdate(object);
    }

    public void beginTransaction() {
        store.beginTransaction();
    }

    /**
     * Saves the store to its file and tells the change listeners what changed.
     */
    public void commitTransaction() {
        store.commitTransaction();
    }

    public boolean isInTransaction() {
        return store.isInTransaction();
    }

    /**
     * Every handle always sees the latest data, so there is nothing to bring up to date.
     */
    public void refresh() {
    }

    /**
     * The code keeps using handles and their objects after closing them, so nothing is released.
     */
    @Override
    public void close() {
    }
}
