// Stand-in for a Realtime Database query: a location of the in-memory tree, an ordering (by a
// child's value, by key, or by key when none is given), an optional startAt bound and an
// optional limitToFirst count. Listeners added here are run by FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final List<String> orderChild; // the orderByChild path, or null
    private final boolean orderKey;
    private final boolean hasStart;
    private final Object start;            // a String or a Double
    private final Integer limit;

    Query(FirebaseDatabase db, List<String> path) {
        this(db, path, null, false, false, null, null);
    }

    private Query(FirebaseDatabase db, List<String> path, List<String> orderChild, boolean orderKey,
                  boolean hasStart, Object start, Integer limit) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.orderKey = orderKey;
        this.hasStart = hasStart;
        this.start = start;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, Values.parsePath(path), false, hasStart, start, limit);
    }

    public Query orderByKey() {
        return new Query(db, path, null, true, hasStart, start, limit);
    }

    public Query startAt(String value) {
        return new Query(db, path, orderChild, orderKey, true, value, limit);
    }

    public Query startAt(double value) {
        if (orderKey) throw new IllegalArgumentException("orderByKey() takes a String for startAt");
        return new Query(db, path, orderChild, orderKey, true, value, limit);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("limitToFirst needs a positive number");
        return new Query(db, path, orderChild, orderKey, hasStart, start, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(this, listener, true);
    }

    /** True for a location without ordering, bound or limit. */
    boolean isPlain() {
        return orderChild == null && !orderKey && !hasStart && limit == null;
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderChild, other.orderChild) && orderKey == other.orderKey
                && hasStart == other.hasStart && Objects.equals(start, other.start) && Objects.equals(limit, other.limit);
    }

    /** What this query covers of a node, as a deep copy; children in query order. */
    Object select(Object node) {
        if (!(node instanceof Map) || isPlain()) return Values.copy(node);
        Map<?, ?> children = (Map<?, ?>) node;
        List<String> keys = new ArrayList<>();
        for (Object key : children.keySet()) keys.add((String) key);
        keys.sort((a, b) -> {
            int byValue = Values.compareValues(sortValue(children.get(a)), sortValue(children.get(b)));
            return byValue != 0 ? byValue : Values.KEY_ORDER.compare(a, b);
        });
        Map<String, Object> selected = new LinkedHashMap<>();
        for (String key : keys) {
            if (limit != null && selected.size() >= limit) break;
            if (hasStart && !fromStart(key, children.get(key))) continue;
            selected.put(key, Values.copy(children.get(key)));
        }
        return selected.isEmpty() ? null : selected;
    }

    /** True when a child's new value places it differently in this query's order. */
    boolean sortsDifferently(Object before, Object after) {
        return Values.compareValues(sortValue(before), sortValue(after)) != 0;
    }

    // By key (or with no ordering) every child's sort value is the same, so the key decides.
    private Object sortValue(Object child) {
        return orderChild == null ? null : Values.at(child, orderChild);
    }

    private boolean fromStart(String key, Object child) {
        if (orderKey) return start == null || Values.KEY_ORDER.compare(key, (String) start) >= 0;
        return Values.compareValues(sortValue(child), start) >= 0;
    }
}
