// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The live result of a query: reading it after a later write (a commit, or a create/copy/delete
 * on the store) runs the query again. Iterators walk the objects as they were when the iterator
 * was made.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private List<E> cached;
    private long cachedVersion = -1;

    RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
        this.query = query;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    RealmStore store() {
        return query.getSource().store();
    }

    /** The current objects; computed again whenever the store changed since the last read. */
    List<E> current() {
        RealmStore store = store();
        if (store == null) {
            return evaluate();
        }
        synchronized (store) {
            long version = store.version();
            if (cached == null || cachedVersion != version) {
                cached = evaluate();
                cachedVersion = version;
            }
            return cached;
        }
    }

    /** Runs the query and the sort now. */
    List<E> evaluate() {
        List<E> objects = query.evaluate();
        if (sortFields != null) {
            final RealmQuery.Source<E> source = query.getSource();
            // List.sort is stable, so ties keep table order.
            Collections.sort(objects, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    for (int i = 0; i < sortFields.length; i++) {
                        int result = RealmQuery.compareValues(source.value(a, sortFields[i]), source.value(b, sortFields[i]));
                        if (result != 0) {
                            return sortOrders[i] == Sort.DESCENDING ? -result : result;
                        }
                    }
                    return 0;
                }
            });
        }
        return Collections.unmodifiableList(objects);
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return current().iterator();
    }

    public E first() {
        List<E> objects = current();
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(0);
    }

    /**
     * A query over the objects of these results (live, as the results are).
     */
    public RealmQuery<E> where() {
        final RealmQuery.Source<E> parent = query.getSource();
        return new RealmQuery<>(new RealmQuery.Source<E>() {
            @Override
            Iterable<E> rows() {
                return current();
            }

            @Override
            Object value(E object, String path) {
                return parent.value(object, path);
            }

            @Override
            void delete(E object) {
                parent.delete(object);
            }

            @Override
            void checkPath(String path) {
                parent.checkPath(path);
            }

            @Override
            RealmStore store() {
                return parent.store();
            }
        });
    }

    /**
     * The same objects sorted on the fields, ties left in table order.
     */
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        query.checkSort(fieldNames, sortOrders);
        return new RealmResults<>(query, fieldNames.clone(), sortOrders.clone());
    }

    /**
     * Deletes every object of these results from the store.
     */
    public boolean deleteAllFromRealm() {
        List<E> objects = new ArrayList<>(current());
        RealmQuery.Source<E> source = query.getSource();
        for (E object : objects) {
            source.delete(object);
        }
        return !objects.isEmpty();
    }

    /**
     * The listener is called on the main thread after each commit that changes which objects these
     * results hold, their order, or one of the objects.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        RealmStore store = store();
        if (store != null) {
            store.addResultsListener(this, listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        RealmStore store = store();
        if (store != null) {
            store.removeResultsListener(this, listener);
        }
    }

    public void removeAllChangeListeners() {
        RealmStore store = store();
        if (store != null) {
            store.removeResultsListener(this, null);
        }
    }
}
