// Stand-in for the Firebase Realtime Database: an in-process, in-memory tree, one per process
// (it starts empty). Writes change it at once and answer with a completed Task; listeners stay
// attached and get their events posted to the main thread, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root; // null, a leaf or a TreeMap of children (see Values)
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushId;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** "-" and 12 base-36 digits of a counter that starts from the time in microseconds. */
    synchronized String pushKey() {
        lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        StringBuilder key = new StringBuilder(Long.toString(lastPushId, 36));
        while (key.length() < 12) key.insert(0, '0');
        return key.insert(0, '-').toString();
    }

    /** Writes every path together, then tells the listeners whose data changed. */
    Task<Void> write(Map<List<String>, Object> values) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : values.entrySet()) nodes.put(e.getKey(), Values.toNode(e.getValue(), now));
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : nodes.entrySet()) put(e.getKey(), e.getValue());
            for (Registration r : registrations) {
                if (!r.once && touches(r.query.path, nodes.keySet())) r.update(select(r.query));
            }
        }
        return Tasks.forResult(null);
    }

    private void put(List<String> path, Object node) {
        if (path.isEmpty()) {
            root = node;
            return;
        }
        if (!(root instanceof Map)) {
            if (node == null) return;
            root = new TreeMap<String, Object>(Values.KEY_ORDER);
        }
        List<Map<String, Object>> maps = new ArrayList<>(); // maps.get(i) is the node at path[0..i)
        maps.add(asMap(root));
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = maps.get(i).get(path.get(i));
            if (!(next instanceof Map)) {
                if (node == null) return;
                next = new TreeMap<String, Object>(Values.KEY_ORDER);
                maps.get(i).put(path.get(i), next);
            }
            maps.add(asMap(next));
        }
        String key = path.get(path.size() - 1);
        if (node == null) maps.get(maps.size() - 1).remove(key);
        else maps.get(maps.size() - 1).put(key, node);
        // Empty nodes vanish, up to the root.
        for (int i = maps.size() - 1; i > 0 && maps.get(i).isEmpty(); i--) maps.get(i - 1).remove(path.get(i - 1));
        if (maps.get(0).isEmpty()) root = null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static boolean touches(List<String> listened, Iterable<List<String>> written) {
        for (List<String> w : written) {
            int n = Math.min(listened.size(), w.size());
            if (listened.subList(0, n).equals(w.subList(0, n))) return true;
        }
        return false;
    }

    private Object select(Query query) {
        return query.select(Values.at(root, query.path));
    }

    /** listener is a ChildEventListener when child is true, else a ValueEventListener. */
    synchronized void listen(Query query, Object listener, boolean child, boolean once) {
        Registration r = new Registration(query, listener, child, once);
        registrations.add(r);
        r.update(select(query));
    }

    /** Removing from a plain location removes the listener from every query at that location. */
    synchronized void unlisten(Query query, Object listener, boolean child) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.child == child && (r.query.sameAs(query) || (query.isPlain() && r.query.path.equals(query.path)))) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** One listener on one query, with the last data it was told of. */
    private final class Registration {
        final Query query;
        final Object listener; // one object may listen for both kinds (FirebaseUI's FirebaseArray does)
        final boolean child;
        final boolean once;
        volatile boolean active = true;
        private boolean started;
        private Object last;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }

        /** Called holding the database lock, with what the query covers now. */
        void update(Object now) {
            if (started && Objects.equals(last, now)) return;
            Object before = last;
            last = now;
            started = true;
            DatabaseReference ref = query.getRef();
            List<Runnable> events = new ArrayList<>();
            if (child) {
                childEvents((ChildEventListener) listener, ref, children(before), children(now), events);
            } else {
                DataSnapshot snapshot = new DataSnapshot(ref, now);
                events.add(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            }
            if (events.isEmpty()) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Runnable event : events) {
                    if (!claim()) return;
                    event.run();
                }
            });
        }

        /** True while the listener may be told; a single-event listener is told only once. */
        private boolean claim() {
            synchronized (FirebaseDatabase.this) {
                if (!active) return false;
                if (once) {
                    active = false;
                    registrations.remove(this);
                }
                return true;
            }
        }

        /**
         * Events that turn the old children into the new ones, each previousChildName naming the
         * key the child follows once the earlier events are applied: removals, then the new order
         * walked from the start, adding, moving (only children whose sort value changed) and
         * changing children.
         */
        private void childEvents(ChildEventListener l, DatabaseReference ref, Map<String, Object> old,
                                 Map<String, Object> now, List<Runnable> events) {
            List<String> order = new ArrayList<>(old.keySet());
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (now.containsKey(e.getKey())) continue;
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                events.add(() -> l.onChildRemoved(snapshot));
                order.remove(e.getKey());
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String key = e.getKey();
                String after = previous;
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
                if (!old.containsKey(key)) {
                    order.add(after == null ? 0 : order.indexOf(after) + 1, key);
                    events.add(() -> l.onChildAdded(snapshot, after));
                } else {
                    int at = order.indexOf(key);
                    if (query.sortsDifferently(old.get(key), e.getValue())
                            && !Objects.equals(at == 0 ? null : order.get(at - 1), after)) {
                        order.remove(at);
                        order.add(after == null ? 0 : order.indexOf(after) + 1, key);
                        events.add(() -> l.onChildMoved(snapshot, after));
                    }
                    if (!old.get(key).equals(e.getValue())) events.add(() -> l.onChildChanged(snapshot, after));
                }
                previous = key;
            }
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> children(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
        }
    }
}
