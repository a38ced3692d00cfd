// Stand-in for a Realtime Database reference: a location of the in-memory tree, which can be
// written (each write answers with an already completed Task) and listened to like a Query.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /** A location below this one; the path may hold '/'. */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(Values.parsePath(path));
        return new DatabaseReference(db, childPath);
    }

    /** The last part of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child with a new unique key (later keys sort after earlier ones); nothing is written. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, value));
    }

    /** Writes every path of the map (relative to here) together; a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(child(e.getKey()).path, e.getValue());
        return db.write(writes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Everything is already local: nothing to do. */
    public void keepSynced(boolean keepSynced) {
    }
}
