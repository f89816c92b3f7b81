// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Conditions over one class's objects. Conditions are joined by AND; or() starts another
 * alternative of the current group (AND binds tighter than OR, as in Realm); not() negates the
 * next condition or group. Field names may be link paths such as "team.game.id"; a path through a
 * null link reads as null.
 */
public class RealmQuery<E> {

    /**
     * Where a query's objects come from and how their field values are read.
     */
    abstract static class Source<E> {
        /** The candidate objects in table order; read under the store's lock. */
        abstract Iterable<E> rows();

        abstract Object value(E object, String path);

        abstract void delete(E object);

        /** Throws when the path names no field. */
        void checkPath(String path) {
        }

        /** The store behind the objects, or null for a migration's dynamic rows. */
        RealmStore store() {
            return null;
        }
    }

    private interface Condition {
        boolean test(Object value);
    }

    /** One term of a group: a field condition or a nested group, possibly negated. */
    private static final class Term {
        final String path;
        final Condition condition;
        final Group group;
        final boolean negated;

        Term(String path, Condition condition, Group group, boolean negated) {
            this.path = path;
            this.condition = condition;
            this.group = group;
            this.negated = negated;
        }
    }

    /** Alternatives joined by OR, each a list of terms joined by AND. */
    private static final class Group {
        final List<List<Term>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Term>());
        }

        Group copy() {
            Group copy = new Group();
            copy.alternatives.clear();
            for (List<Term> alternative : alternatives) {
                List<Term> terms = new ArrayList<>();
                for (Term term : alternative) {
                    terms.add(term.group == null ? term
                            : new Term(null, null, term.group.copy(), term.negated));
                }
                copy.alternatives.add(terms);
            }
            return copy;
        }
    }

    private final Source<E> source;
    private final Group root;
    private final List<Group> open = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(Source<E> source) {
        this(source, new Group());
    }

    private RealmQuery(Source<E> source, Group root) {
        this.source = source;
        this.root = root;
        this.open.add(root);
    }

    Source<E> getSource() {
        return source;
    }

    /** A copy that later conditions added to this query do not change. */
    RealmQuery<E> frozen() {
        return new RealmQuery<>(source, root.copy());
    }

    private Group current() {
        return open.get(open.size() - 1);
    }

    private void addTerm(Term term) {
        List<List<Term>> alternatives = current().alternatives;
        alternatives.get(alternatives.size() - 1).add(term);
        negateNext = false;
    }

    private RealmQuery<E> add(String path, Condition condition) {
        // checkPath only tests that each name on the path exists. A condition whose value does not
        // fit the field's type never matches here: equalTo with an Integer on a string field, or
        // contains on a number field, for example. Realm throws IllegalArgumentException for such
        // a type mismatch.
        source.checkPath(path);
        addTerm(new Term(path, condition, null, negateNext));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return value == null ? fieldValue == null : numberEquals(fieldValue, value);
            }
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return fieldValue == null;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for contains");
        }
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                if (!(fieldValue instanceof String)) {
                    return false;
                }
                if (casing == Case.INSENSITIVE) {
                    // Case-insensitive matching here lower-cases any Unicode text, while Realm
                    // folds case only for Latin-1 characters.
                    return ((String) fieldValue).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                }
                return ((String) fieldValue).contains(value);
            }
        });
    }

    public RealmQuery<E> in(String fieldName, final String[] values, final Case casing) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                for (String value : values) {
                    if (value == null ? fieldValue == null
                            : (fieldValue instanceof String && (casing == Case.INSENSITIVE
                                    ? value.equalsIgnoreCase((String) fieldValue) : value.equals(fieldValue)))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        addTerm(new Term(null, null, group, negateNext));
        open.add(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (open.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        open.remove(open.size() - 1);
        return this;
    }

    /**
     * An or() with no condition before it leaves an empty first alternative. matches finds no term
     * in it that fails, so the query then matches every object; Realm rejects an OR that has no
     * left-hand condition.
     */
    public RealmQuery<E> or() {
        current().alternatives.add(new ArrayList<Term>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public long count() {
        return evaluate().size();
    }

    /**
     * The first match in table order, or null.
     */
    public E findFirst() {
        // No thread check is made, so any thread may run the query. Realm throws
        // IllegalStateException when a query runs on a thread other than the one of its Realm.
        RealmStore store = source.store();
        if (store == null) {
            return firstMatch();
        }
        synchronized (store) {
            return store.view(firstMatch());
        }
    }

    private E firstMatch() {
        for (E object : source.rows()) {
            if (matches(root, object)) {
                return object;
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(frozen(), null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(new String[] {fieldName}, new Sort[] {Sort.ASCENDING});
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[] {fieldName}, new Sort[] {sortOrder});
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return findAllSorted(new String[] {fieldName1, fieldName2}, new Sort[] {sortOrder1, sortOrder2});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        checkSort(fieldNames, sortOrders);
        return new RealmResults<>(frozen(), fieldNames.clone(), sortOrders.clone());
    }

    void checkSort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String fieldName : fieldNames) {
            source.checkPath(fieldName);
        }
    }

    /** The matching objects in table order. */
    List<E> evaluate() {
        RealmStore store = source.store();
        if (store == null) {
            return filter();
        }
        synchronized (store) {
            return filter();
        }
    }

    private List<E> filter() {
        List<E> matches = new ArrayList<>();
        for (E object : source.rows()) {
            if (matches(root, object)) {
                matches.add(object);
            }
        }
        return matches;
    }

    private boolean matches(Group group, E object) {
        for (List<Term> alternative : group.alternatives) {
            boolean all = true;
            for (Term term : alternative) {
                boolean result = term.group != null ? matches(term.group, object)
                        : term.condition.test(source.value(object, term.path));
                if (result == term.negated) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean numberEquals(Object fieldValue, Number value) {
        if (!(fieldValue instanceof Number)) {
            return false;
        }
        if (fieldValue instanceof Double || fieldValue instanceof Float) {
            return ((Number) fieldValue).doubleValue() == value.doubleValue();
        }
        return ((Number) fieldValue).longValue() == value.longValue();
    }

    /**
     * Realm's order: nulls first, then values; false before true; strings by UTF-16 code units.
     */
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> comparable = (Comparable<Object>) a;
            return comparable.compareTo(b);
        }
        throw new IllegalArgumentException("Cannot sort on values of type " + a.getClass().getName());
    }
}
