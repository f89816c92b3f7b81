// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store behind every Realm handle of one configuration. It keeps the model instances
 * themselves, one per primary key and class, in insertion order; findFirst hands out a new object
 * over the row, whose writes reach the row at the next commit and which each commit refreshes.
 * Each commit compares every object's fields with their values at the previous commit, saves the
 * whole store to its file (Java serialization of plain field values, links written as class name
 * and row key) and posts the change listeners that the commit concerns to the main thread. One
 * lock guards it all.
 * Transactions are per thread and do not block other threads; a write outside a transaction is
 * committed at once.
 */
final class RealmStore {

    private static final String FORMAT = "io.realm stand-in store";
    private static final int FORMAT_VERSION = 1;

    /** A link to a stored object inside the file (and inside a migration's dynamic rows). */
    static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final String className;
        final long rowKey;

        Ref(String className, long rowKey) {
            this.className = className;
            this.rowKey = rowKey;
        }
    }

    /** The stored fields of one model class: all instance fields below RealmObject, less @Ignore. */
    static final class ModelInfo {
        static final int VALUE = 0;
        static final int LINK = 1;
        static final int LIST = 2;

        private static final Map<Class<?>, ModelInfo> cache = new ConcurrentHashMap<>();

        final Class<?> type;
        final String name;
        final Field[] fields;
        final String[] names;
        final int[] kinds;
        final Field primaryKey;
        final boolean primaryKeyRequired;
        private final Map<String, Field> byName = new HashMap<>();
        private final Map<String, Integer> indexes = new HashMap<>();

        private ModelInfo(Class<?> type) {
            this.type = type;
            this.name = type.getSimpleName();
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            List<Field> stored = new ArrayList<>();
            Field key = null;
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    stored.add(field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        key = field;
                    }
                }
            }
            this.fields = stored.toArray(new Field[0]);
            this.names = new String[fields.length];
            this.kinds = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Class<?> fieldType = fields[i].getType();
                names[i] = fields[i].getName();
                // Any field type other than a model class or RealmList counts as a plain value
                // here, and save then needs it to be Serializable. Realm's annotation processor
                // rejects fields of unsupported types.
                kinds[i] = RealmObject.class.isAssignableFrom(fieldType) ? LINK
                        : RealmList.class.isAssignableFrom(fieldType) ? LIST : VALUE;
                byName.put(names[i], fields[i]);
                indexes.put(names[i], i);
            }
            this.primaryKey = key;
            this.primaryKeyRequired = key != null && (key.getType().isPrimitive() || key.isAnnotationPresent(Required.class));
        }

        static ModelInfo of(Class<?> type) {
            ModelInfo info = cache.get(type);
            if (info == null) {
                // Any RealmObject subclass is accepted here. Realm throws this message for a class
                // that is outside the configuration's schema modules.
                if (!RealmObject.class.isAssignableFrom(type)) {
                    throw new IllegalArgumentException(type.getName() + " is not part of the schema for this Realm.");
                }
                info = new ModelInfo(type);
                cache.put(type, info);
            }
            return info;
        }

        Field field(String fieldName) {
            return byName.get(fieldName);
        }

        int index(String fieldName) {
            Integer index = indexes.get(fieldName);
            return index == null ? -1 : index;
        }

        RealmObject newInstance() {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
            }
        }

        /** Throws as Realm does when a (link) path names no field. */
        void checkPath(String path) {
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("Non-empty field name required.");
            }
            ModelInfo info = this;
            String[] parts = path.split("\\.", -1);
            for (int i = 0; i < parts.length; i++) {
                Field field = info.field(parts[i]);
                if (field == null) {
                    throw new IllegalArgumentException("Invalid query: field '" + parts[i] + "' not found in class '" + info.name + "'.");
                }
                if (i < parts.length - 1) {
                    // A path step through a RealmList field throws here. Realm can query through
                    // list links, matching when any element of the list matches.
                    if (!RealmObject.class.isAssignableFrom(field.getType())) {
                        throw new IllegalArgumentException("Invalid query: field '" + parts[i] + "' in class '" + info.name + "' is not a link.");
                    }
                    info = of(field.getType());
                }
            }
        }
    }

    /** A change listener on live results, with the objects it saw last. */
    private static final class ResultsListener {
        final RealmResults<?> results;
        final RealmChangeListener<?> listener;
        List<?> last;

        ResultsListener(RealmResults<?> results, RealmChangeListener<?> listener, List<?> last) {
            this.results = results;
            this.listener = listener;
            this.last = last;
        }
    }

    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new LinkedHashMap<>();
    private final List<RealmObject> deletedSinceCommit = new ArrayList<>();
    private final List<ResultsListener> resultsListeners = new ArrayList<>();
    /** The objects that findFirst returned, held weakly, as Realm holds its result objects. */
    private final List<WeakReference<RealmObject>> views = new ArrayList<>();
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
    private long version;
    private long nextRowKey = 1;
    private boolean structureChanged;

    /**
     * Opens the configuration's file, if it exists, running the migration when the file was
     * written under an older schema version. A null configuration gives a store in memory only.
     */
    RealmStore(RealmConfiguration configuration) {
        this.file = configuration == null ? null : configuration.getFile();
        this.schemaVersion = configuration == null ? 0 : configuration.getSchemaVersion();
        this.migration = configuration == null ? null : configuration.getMigration();
        if (file != null && file.exists()) {
            synchronized (this) {
                load();
            }
        }
    }

    boolean matches(RealmConfiguration configuration) {
        return file != null && file.equals(configuration.getFile()) && schemaVersion == configuration.getSchemaVersion();
    }

    synchronized long version() {
        return version;
    }

    // ---------------------------------------------------------------- tables and field values

    private LinkedHashMap<Object, RealmObject> table(Class<?> type) {
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(type, table);
        }
        return table;
    }

    private List<RealmObject> allRows() {
        List<RealmObject> rows = new ArrayList<>();
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            rows.addAll(table.values());
        }
        return rows;
    }

    <E> RealmQuery.Source<E> source(final Class<E> type) {
        final ModelInfo info = ModelInfo.of(type);
        synchronized (this) {
            table(type);
        }
        return new RealmQuery.Source<E>() {
            @Override
            @SuppressWarnings("unchecked")
            Iterable<E> rows() {
                return (Collection<E>) table(type).values();
            }

            @Override
            Object value(E object, String path) {
                return valueAt(object, path);
            }

            @Override
            void delete(E object) {
                RealmStore.this.delete((RealmObject) object);
            }

            @Override
            void checkPath(String path) {
                info.checkPath(path);
            }

            @Override
            RealmStore store() {
                return RealmStore.this;
            }
        };
    }

    /** The value at a field name or link path; a path through a null link gives null. */
    static Object valueAt(Object object, String path) {
        Object current = object;
        int start = 0;
        while (true) {
            if (current == null) {
                return null;
            }
            int dot = path.indexOf('.', start);
            String part = dot < 0 ? path.substring(start) : path.substring(start, dot);
            ModelInfo info = ModelInfo.of(current.getClass());
            Field field = info.field(part);
            if (field == null) {
                throw new IllegalArgumentException("Field '" + part + "' not found in class '" + info.name + "'.");
            }
            current = get(field, current);
            if (dot < 0) {
                return current;
            }
            start = dot + 1;
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void register(RealmObject object, Object primaryKey) {
        object.store = this;
        object.rowKey = nextRowKey++;
        object.committedValues = null;
        object.removed = false;
        table(object.getClass()).put(primaryKey, object);
        structureChanged = true;
        version++;
    }

    // ---------------------------------------------------------------- writes

    @SuppressWarnings("unchecked")
    <E extends RealmModel> E createObject(Class<E> type, Object primaryKeyValue) {
        RealmObject object;
        synchronized (this) {
            ModelInfo info = ModelInfo.of(type);
            if (info.primaryKey == null) {
                throw new IllegalStateException("'" + info.name + "' has no primary key defined, so createObject(Class, Object) cannot be used.");
            }
            if (primaryKeyValue == null && info.primaryKeyRequired) {
                throw new IllegalArgumentException("Primary key value of '" + info.name + "' must not be null.");
            }
            if (primaryKeyValue != null && !box(info.primaryKey.getType()).isInstance(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value of '" + info.name + "' must be of type "
                        + info.primaryKey.getType().getSimpleName() + ", not " + primaryKeyValue.getClass().getSimpleName() + ".");
            }
            if (table(type).containsKey(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
            }
            object = info.newInstance();
            set(info.primaryKey, object, primaryKeyValue);
            register(object, primaryKeyValue);
            adoptLinks(object, new IdentityHashMap<RealmObject, RealmObject>());
        }
        commitIfOutsideTransaction();
        return (E) object;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        RealmObject stored;
        synchronized (this) {
            stored = copy((RealmObject) object, new IdentityHashMap<RealmObject, RealmObject>());
        }
        commitIfOutsideTransaction();
        return (E) stored;
    }

    /**
     * The stored object for the given one: itself when this store keeps it, else the stored object
     * with its primary key (or a new one) overwritten with its field values. Linked objects are
     * copied the same way.
     */
    private RealmObject copy(RealmObject object, IdentityHashMap<RealmObject, RealmObject> done) {
        RealmObject target = done.get(object);
        if (target != null) {
            return target;
        }
        if (object.store == this && !object.removed) {
            done.put(object, object);
            adoptLinks(object, done);
            return object;
        }
        ModelInfo info = ModelInfo.of(object.getClass());
        // A linked object whose class has no primary key also throws here. Realm's
        // copyToRealmOrUpdate inserts such linked objects as new rows.
        if (info.primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + info.name);
        }
        Object primaryKey = get(info.primaryKey, object);
        if (primaryKey == null && info.primaryKeyRequired) {
            throw new IllegalArgumentException("Primary key value of '" + info.name + "' must not be null.");
        }
        LinkedHashMap<Object, RealmObject> table = table(object.getClass());
        target = table.get(primaryKey);
        if (target == null) {
            target = info.newInstance();
            register(target, primaryKey);
        }
        done.put(object, target);
        for (int i = 0; i < info.fields.length; i++) {
            set(info.fields[i], target, copyValue(get(info.fields[i], object), info.kinds[i], done));
        }
        adoptLinks(target, done);
        version++;
        return target;
    }

    @SuppressWarnings("unchecked")
    private Object copyValue(Object value, int kind, IdentityHashMap<RealmObject, RealmObject> done) {
        if (value == null) {
            return null;
        }
        if (kind == ModelInfo.LINK) {
            return copy((RealmObject) value, done);
        }
        if (kind == ModelInfo.LIST) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (List<Object>) value) {
                list.add(element instanceof RealmObject ? copy((RealmObject) element, done) : element);
            }
            return list;
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    /**
     * Links of a stored object to objects the store does not keep are replaced by stored copies,
     * as Realm copies an object in when a link is set to it; links to deleted objects become null.
     * A stored object's list fields are never null, as in Realm.
     */
    @SuppressWarnings("unchecked")
    private void adoptLinks(RealmObject object, IdentityHashMap<RealmObject, RealmObject> done) {
        ModelInfo info = ModelInfo.of(object.getClass());
        for (int i = 0; i < info.fields.length; i++) {
            if (info.kinds[i] == ModelInfo.LINK) {
                RealmObject linked = (RealmObject) get(info.fields[i], object);
                if (linked != null && linked.row != null) {
                    set(info.fields[i], object, linked = linked.row);
                }
                if (linked != null && (linked.store != this || linked.removed)) {
                    set(info.fields[i], object, linked.store == this ? null : copy(linked, done));
                }
            } else if (info.kinds[i] == ModelInfo.LIST) {
                List<Object> list = (List<Object>) get(info.fields[i], object);
                if (list == null) {
                    set(info.fields[i], object, new RealmList<Object>());
                    continue;
                }
                for (int j = list.size() - 1; j >= 0; j--) {
                    Object element = list.get(j);
                    if (element instanceof RealmObject) {
                        RealmObject linked = (RealmObject) element;
                        if (linked.row != null) {
                            list.set(j, linked = linked.row);
                        }
                        if (linked.store == this && linked.removed) {
                            list.remove(j);
                        } else if (linked.store != this) {
                            list.set(j, copy(linked, done));
                        }
                    }
                }
            }
        }
    }

    /** Removes the object; links to it become null and lists drop it, as in Realm. */
    void delete(RealmObject object) {
        synchronized (this) {
            if (object.row != null) {
                object.removed = true;
                object = object.row;
            }
            // A second delete of the same object returns quietly here. Realm throws
            // IllegalStateException when asked to delete an object that is no longer valid.
            if (object.store != this || object.removed) {
                return;
            }
            LinkedHashMap<Object, RealmObject> table = table(object.getClass());
            Object found = null;
            for (Map.Entry<Object, RealmObject> entry : table.entrySet()) {
                if (entry.getValue() == object) {
                    found = entry.getKey();
                    break;
                }
            }
            table.remove(found);
            // The object's fields stay readable after deletion in this stub. Realm throws
            // IllegalStateException when a deleted object's fields are read.
            object.removed = true;
            deletedSinceCommit.add(object);
            for (RealmObject row : allRows()) {
                unlink(row, object);
            }
            structureChanged = true;
            version++;
        }
        commitIfOutsideTransaction();
    }

    @SuppressWarnings("unchecked")
    private static void unlink(RealmObject row, RealmObject removed) {
        ModelInfo info = ModelInfo.of(row.getClass());
        for (int i = 0; i < info.fields.length; i++) {
            if (info.kinds[i] == ModelInfo.LINK) {
                if (get(info.fields[i], row) == removed) {
                    set(info.fields[i], row, null);
                }
            } else if (info.kinds[i] == ModelInfo.LIST) {
                List<Object> list = (List<Object>) get(info.fields[i], row);
                if (list != null) {
                    for (int j = list.size() - 1; j >= 0; j--) {
                        if (list.get(j) == removed) {
                            list.remove(j);
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- transactions and commits

    void beginTransaction() {
        // Realm's beginTransaction waits until no other thread or process holds the write lock,
        // and it throws IllegalStateException when the Realm is already in a transaction. Here it
        // only marks the calling thread, so a nested begin is allowed, writes from several threads
        // interleave, and each thread's commit saves all of them.
        inTransaction.set(Boolean.TRUE);
    }

    boolean isInTransaction() {
        return Boolean.TRUE.equals(inTransaction.get());
    }

    /**
     * Committing without a begun transaction still commits here. Realm throws
     * IllegalStateException when it is not in a write transaction.
     */
    void commitTransaction() {
        inTransaction.remove();
        commit();
    }

    /**
     * Realm throws IllegalStateException for a write outside a write transaction. Here a create,
     * copy or delete outside one is committed at once, with its own save and notifications. A
     * setter on a stored object is not checked at all and reaches the file at the next commit.
     */
    private void commitIfOutsideTransaction() {
        if (!isInTransaction()) {
            commit();
        }
    }

    /**
     * Finds what changed since the last commit, saves the store and posts the listeners concerned.
     */
    private void commit() {
        final List<Runnable> notifications = new ArrayList<>();
        synchronized (this) {
            pullViews();
            IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
            for (RealmObject row : allRows()) {
                adoptLinks(row, done);
            }
            pushViews();
            IdentityHashMap<RealmObject, String[]> changed = new IdentityHashMap<>();
            boolean inserted = false;
            for (RealmObject row : allRows()) {
                ModelInfo info = ModelInfo.of(row.getClass());
                Object[] values = snapshot(info, row);
                if (row.committedValues == null) {
                    inserted = true;
                } else {
                    String[] fields = changedFields(info, row.committedValues, values);
                    if (fields.length > 0) {
                        changed.put(row, fields);
                    }
                }
                row.committedValues = values;
            }
            List<RealmObject> deleted = new ArrayList<>(deletedSinceCommit);
            deletedSinceCommit.clear();
            if (!inserted && !structureChanged && changed.isEmpty() && deleted.isEmpty()) {
                return;
            }
            structureChanged = false;
            version++;
            save();

            for (final ResultsListener registration : resultsListeners) {
                List<?> now = registration.results.current();
                boolean fire = !sameObjects(now, registration.last);
                for (int i = 0; !fire && i < now.size(); i++) {
                    fire = changed.containsKey(now.get(i));
                }
                registration.last = now;
                if (fire) {
                    notifications.add(new Runnable() {
                        @Override
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        public void run() {
                            if (isRegistered(registration)) {
                                ((RealmChangeListener) registration.listener).onChange(registration.results);
                            }
                        }
                    });
                }
            }
            for (Map.Entry<RealmObject, String[]> entry : changed.entrySet()) {
                for (RealmObject object : withViews(entry.getKey())) {
                    addObjectNotifications(notifications, object, entry.getValue());
                }
            }
            for (RealmObject row : deleted) {
                for (RealmObject object : withViews(row)) {
                    addObjectNotifications(notifications, object, new String[0]);
                }
            }
        }
        if (!notifications.isEmpty()) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    for (Runnable notification : notifications) {
                        notification.run();
                    }
                }
            });
        }
    }

    private static void addObjectNotifications(List<Runnable> notifications, final RealmObject object, final String[] fields) {
        final ObjectChangeSet changeSet = new ObjectChangeSet() {
            @Override
            public String[] getChangedFields() {
                return fields.clone();
            }
        };
        for (final RealmObjectChangeListener<RealmModel> listener : object.changeListeners) {
            notifications.add(new Runnable() {
                @Override
                public void run() {
                    if (object.changeListeners.contains(listener)) {
                        listener.onChange(object, changeSet);
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- objects over a row

    /** A new object over the stored row, as each query result is in Realm: the row's data, its own listeners. */
    @SuppressWarnings("unchecked")
    synchronized <E> E view(E found) {
        if (found == null) {
            return null;
        }
        // Only within a transaction can other objects hold writes the row has not had yet.
        if (isInTransaction()) {
            pullViews();
            pushViews();
        }
        RealmObject row = (RealmObject) found;
        RealmObject view = ModelInfo.of(row.getClass()).newInstance();
        view.store = this;
        view.rowKey = row.rowKey;
        view.row = row;
        views.add(new WeakReference<>(view));
        read(view);
        return (E) view;
    }

    /** The view takes its row's values (lists are the row's own) and its state. */
    private static void read(RealmObject view) {
        ModelInfo info = ModelInfo.of(view.getClass());
        for (Field field : info.fields) {
            set(field, view, get(field, view.row));
        }
        view.removed = view.row.removed;
        view.committedValues = snapshot(info, view);
    }

    /** The fields that each view changed since it last read its row are written to the row. */
    private void pullViews() {
        for (int v = views.size() - 1; v >= 0; v--) {
            RealmObject view = views.get(v).get();
            if (view == null) {
                views.remove(v);
                continue;
            }
            ModelInfo info = ModelInfo.of(view.getClass());
            for (String name : changedFields(info, view.committedValues, snapshot(info, view))) {
                Object value = get(info.field(name), view);
                set(info.field(name), view.row, value instanceof RealmObject && ((RealmObject) value).row != null
                        ? ((RealmObject) value).row : value);
            }
        }
    }

    private void pushViews() {
        for (WeakReference<RealmObject> reference : views) {
            RealmObject view = reference.get();
            if (view != null) {
                read(view);
            }
        }
    }

    private List<RealmObject> withViews(RealmObject row) {
        List<RealmObject> objects = new ArrayList<>();
        objects.add(row);
        for (WeakReference<RealmObject> reference : views) {
            RealmObject view = reference.get();
            if (view != null && view.row == row) {
                objects.add(view);
            }
        }
        return objects;
    }

    /** Listeners touch views, so they run on the main thread, after the commit, as in Realm. */
    private static void deliver(Runnable runnable) {
        // Realm delivers notifications on the looper thread of the Realm that registered the
        // listener, and it throws IllegalStateException when a listener is added on a thread
        // without a looper. Here notifications are posted to the main looper, or run at once on
        // the committing thread when there is no main looper.
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            runnable.run();
        } else {
            new Handler(mainLooper).post(runnable);
        }
    }

    private static boolean sameObjects(List<?> a, List<?> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    private static Object[] snapshot(ModelInfo info, RealmObject row) {
        Object[] values = new Object[info.fields.length];
        for (int i = 0; i < values.length; i++) {
            Object value = get(info.fields[i], row);
            if (value instanceof Date) {
                value = ((Date) value).clone();
            } else if (info.kinds[i] == ModelInfo.LIST && value != null) {
                value = new ArrayList<Object>((List<?>) value);
            }
            values[i] = value;
        }
        return values;
    }

    private static String[] changedFields(ModelInfo info, Object[] before, Object[] after) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < before.length; i++) {
            boolean same;
            if (info.kinds[i] == ModelInfo.LINK) {
                same = before[i] == after[i];
            } else if (info.kinds[i] == ModelInfo.LIST) {
                same = before[i] == null || after[i] == null ? before[i] == after[i]
                        : sameElements((List<?>) before[i], (List<?>) after[i]);
            } else {
                same = Objects.deepEquals(before[i], after[i]);
            }
            if (!same) {
                names.add(info.names[i]);
            }
        }
        return names.toArray(new String[0]);
    }

    private static boolean sameElements(List<?> a, List<?> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            if (x instanceof RealmObject || y instanceof RealmObject ? x != y : !Objects.equals(x, y)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- results listeners

    synchronized void addResultsListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        for (ResultsListener registration : resultsListeners) {
            if (registration.results == results && registration.listener == listener) {
                return;
            }
        }
        resultsListeners.add(new ResultsListener(results, listener, results.current()));
    }

    /** Removes the listener from the results, or all of their listeners when it is null. */
    synchronized void removeResultsListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        for (int i = resultsListeners.size() - 1; i >= 0; i--) {
            ResultsListener registration = resultsListeners.get(i);
            if (registration.results == results && (listener == null || registration.listener == listener)) {
                resultsListeners.remove(i);
            }
        }
    }

    private synchronized boolean isRegistered(ResultsListener registration) {
        for (ResultsListener other : resultsListeners) {
            if (other == registration) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- the file

    /** Writes the whole store to a new file that then replaces the old one. */
    @SuppressWarnings("unchecked")
    private void save() {
        if (file == null) {
            return;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Cannot create the folder of " + file);
        }
        File temporary = new File(file.getPath() + ".tmp");
        try {
            // The file holds Java-serialized values in this stub's own layout. It is therefore not
            // a Realm file, and load rejects a real Realm file because of the format check.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
                out.writeUTF(FORMAT);
                out.writeInt(FORMAT_VERSION);
                out.writeLong(schemaVersion);
                out.writeLong(nextRowKey);
                out.writeInt(tables.size());
                for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
                    ModelInfo info = ModelInfo.of(entry.getKey());
                    out.writeUTF(info.name);
                    out.writeUTF(info.type.getName());
                    out.writeObject(info.names);
                    out.writeInt(entry.getValue().size());
                    for (RealmObject row : entry.getValue().values()) {
                        Object[] values = new Object[info.fields.length];
                        for (int i = 0; i < values.length; i++) {
                            Object value = get(info.fields[i], row);
                            if (info.kinds[i] == ModelInfo.LIST && value != null) {
                                ArrayList<Object> elements = new ArrayList<>();
                                for (Object element : (List<Object>) value) {
                                    elements.add(element instanceof RealmObject ? ref((RealmObject) element) : element);
                                }
                                value = elements;
                            } else if (value instanceof RealmObject) {
                                value = ref((RealmObject) value);
                            }
                            values[i] = value;
                        }
                        out.writeLong(row.rowKey);
                        out.writeObject(values);
                    }
                }
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the Realm file " + file, e);
        }
    }

    private Ref ref(RealmObject object) {
        if (object.store != this || object.removed) {
            return null;
        }
        return new Ref(ModelInfo.of(object.getClass()).name, object.rowKey);
    }

    /**
     * Reads the file into dynamic rows, migrates them if the file is older than the configuration,
     * then makes the model instances.
     */
    private void load() {
        DynamicRealm dynamicRealm = new DynamicRealm();
        long fileVersion;
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file));
             ObjectInputStream in = new ObjectInputStream(stream) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
                     try {
                         return Class.forName(description.getName(), false, RealmStore.class.getClassLoader());
                     } catch (ClassNotFoundException e) {
                         return super.resolveClass(description);
                     }
                 }
             }) {
            if (!FORMAT.equals(in.readUTF())) {
                throw new IOException("Not a Realm stand-in file");
            }
            in.readInt();
            fileVersion = in.readLong();
            nextRowKey = in.readLong();
            int tableCount = in.readInt();
            for (int t = 0; t < tableCount; t++) {
                String name = in.readUTF();
                String javaName = in.readUTF();
                String[] names = (String[]) in.readObject();
                DynamicRealm.Table table = dynamicRealm.addTable(name, javaName, Arrays.asList(names));
                int rowCount = in.readInt();
                for (int r = 0; r < rowCount; r++) {
                    long rowKey = in.readLong();
                    Object[] values = (Object[]) in.readObject();
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < names.length; i++) {
                        row.put(names[i], values[i]);
                    }
                    table.rows.add(new DynamicRealmObject(table, rowKey, row));
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalStateException("Cannot read the Realm file " + file, e);
        }
        // When the file is older and no migration is set, Realm throws
        // RealmMigrationNeededException; here the rows are read anyway and matched to fields by
        // name. Realm also refuses to open a file whose schema version is newer than the
        // configuration's, but here such a file is read.
        boolean migrated = fileVersion < schemaVersion && migration != null;
        if (migrated) {
            migration.migrate(dynamicRealm, fileVersion, schemaVersion);
        }
        materialize(dynamicRealm);
        if (migrated) {
            save();
        }
    }

    /** Makes the model instances of the dynamic rows; fields are matched by name. */
    @SuppressWarnings("unchecked")
    private void materialize(DynamicRealm dynamicRealm) {
        Map<String, Map<Long, RealmObject>> byKey = new HashMap<>();
        List<Object[]> pending = new ArrayList<>();
        for (DynamicRealm.Table table : dynamicRealm.tables()) {
            Class<?> type = dynamicRealm.modelClass(table.name);
            if (type == null) {
                continue;
            }
            ModelInfo info = ModelInfo.of(type);
            Map<Long, RealmObject> keys = new HashMap<>();
            byKey.put(table.name, keys);
            LinkedHashMap<Object, RealmObject> rows = table(type);
            for (DynamicRealmObject dynamicRow : table.rows) {
                RealmObject object = info.newInstance();
                for (Map.Entry<String, Object> value : dynamicRow.values.entrySet()) {
                    int index = info.index(value.getKey());
                    // After a migration, Realm throws RealmMigrationNeededException when the
                    // file's fields still differ from the model's. Here a stored field the model
                    // lacks is skipped, and so disappears at the next save. A value of another
                    // type, or a field missing from the file, leaves the model field's default.
                    if (index < 0) {
                        continue;
                    }
                    if (info.kinds[index] == ModelInfo.VALUE) {
                        Object converted = convert(value.getValue(), info.fields[index].getType());
                        if (converted != NO_VALUE) {
                            set(info.fields[index], object, converted);
                        }
                    } else {
                        pending.add(new Object[] {object, info.fields[index], value.getValue()});
                    }
                }
                Object primaryKey = info.primaryKey == null ? Long.valueOf(dynamicRow.rowKey) : get(info.primaryKey, object);
                if (rows.containsKey(primaryKey)) {
                    continue;
                }
                object.store = this;
                object.rowKey = dynamicRow.rowKey;
                object.removed = false;
                rows.put(primaryKey, object);
                keys.put(dynamicRow.rowKey, object);
                nextRowKey = Math.max(nextRowKey, dynamicRow.rowKey + 1);
            }
        }
        for (Object[] link : pending) {
            Field field = (Field) link[1];
            Object value = link[2];
            if (value instanceof Ref) {
                RealmObject target = resolve(byKey, (Ref) value);
                if (target != null && field.getType().isInstance(target)) {
                    set(field, link[0], target);
                }
            } else if (value instanceof List && RealmList.class.isAssignableFrom(field.getType())) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (List<Object>) value) {
                    if (element instanceof Ref) {
                        RealmObject target = resolve(byKey, (Ref) element);
                        if (target != null) {
                            list.add(target);
                        }
                    } else {
                        list.add(element);
                    }
                }
                set(field, link[0], list);
            }
        }
        IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (RealmObject row : allRows()) {
            adoptLinks(row, done);
            row.committedValues = snapshot(ModelInfo.of(row.getClass()), row);
        }
    }

    private static RealmObject resolve(Map<String, Map<Long, RealmObject>> byKey, Ref ref) {
        Map<Long, RealmObject> keys = byKey.get(ref.className);
        return keys == null ? null : keys.get(ref.rowKey);
    }

    private static final Object NO_VALUE = new Object();

    /** The stored value as the field's type, or NO_VALUE when it does not fit (the field keeps its default). */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO_VALUE : null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (boxed == Integer.class) {
                return number.intValue();
            } else if (boxed == Long.class) {
                return number.longValue();
            } else if (boxed == Double.class) {
                return number.doubleValue();
            } else if (boxed == Float.class) {
                return number.floatValue();
            } else if (boxed == Short.class) {
                return number.shortValue();
            } else if (boxed == Byte.class) {
                return number.byteValue();
            }
        }
        return NO_VALUE;
    }

    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
