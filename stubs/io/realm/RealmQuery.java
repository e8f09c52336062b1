// Stands in for Realm Java's io.realm.RealmQuery: equality conditions and one sort, fields read by
// reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Conditions are only stored here, so an unknown field fails only when the query runs and a
     * value of the wrong type simply matches nothing, unlike Realm, which rejects both when the
     * condition is added.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        conditions.put(field, value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        conditions.put(field, value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        conditions.put(field, value);
        return this;
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = field;
        sortOrder = order;
        return this;
    }

    public long count() {
        return run().size();
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    // The results are there at once; their listeners are first called from the main looper, as
    // when an asynchronous query has loaded.
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = findAll();
        Realm.post(results);
        return results;
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (RealmObject o : Realm.objects(clazz)) {
            boolean match = true;
            for (Map.Entry<String, Object> c : conditions.entrySet()) {
                match &= Objects.equals(get(o, c.getKey()), c.getValue());
            }
            if (match) rows.add((E) o);
        }
        if (sortField != null) {
            Comparator<E> byField = Comparator.comparing(o -> (Comparable) get(o, sortField), Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return rows;
    }

    private static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name);
    }
}
