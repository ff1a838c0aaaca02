// Stand-in for the Firebase Firestore backend, written for this project: the documents of every
// FirebaseFirestore instance, kept in this process, and the snapshot listeners on them.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Documents live only in this process's memory and are gone when it ends, while the public
 * Firestore keeps them on its servers and in a local cache on disk.
 */
final class Store {
    private static final Object LOCK = new Object();
    /** Document path -> fields, ordered by path. A stored map is replaced on write, never changed. */
    private static final TreeMap<String, HashMap<String, Object>> DOCS = new TreeMap<>();
    private static final List<Watch> WATCHES = new ArrayList<>();

    private Store() {}

    static String path(String p) {
        // Only the slash form of a path is checked. The public SDK also throws when a collection
        // path has an even number of segments or a document path an odd number, so
        // collection("a/b") passes here but fails there.
        if (p.isEmpty() || p.startsWith("/") || p.endsWith("/") || p.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + p + ")");
        }
        return p;
    }

    static HashMap<String, Object> read(String path) {
        synchronized (LOCK) {
            return DOCS.get(path);
        }
    }

    @SuppressWarnings("unchecked")
    static void set(String path, Object data) {
        Object v = value(data);
        if (!(v instanceof HashMap)) throw new IllegalArgumentException("Invalid document data: " + data);
        synchronized (LOCK) {
            DOCS.put(path, (HashMap<String, Object>) v);
            changed();
        }
    }

    /** Returns false when the document does not exist. */
    static boolean update(String path, Map<String, Object> data) {
        synchronized (LOCK) {
            HashMap<String, Object> old = DOCS.get(path);
            if (old == null) return false;
            HashMap<String, Object> fields = new HashMap<>(old);
            // Each key becomes a top-level field exactly as written, so "a.b" makes a field named
            // a.b. The public SDK reads a dotted key as a field path and updates the nested field
            // b inside map a.
            for (Map.Entry<String, Object> e : data.entrySet()) fields.put(e.getKey(), value(e.getValue()));
            DOCS.put(path, fields);
            changed();
            return true;
        }
    }

    static void delete(String path) {
        synchronized (LOCK) {
            if (DOCS.remove(path) != null) changed();
        }
    }

    static QuerySnapshot query(Query q) {
        LinkedHashMap<String, HashMap<String, Object>> now;
        synchronized (LOCK) {
            now = results(q);
        }
        return snapshot(now, Collections.<String, HashMap<String, Object>>emptyMap());
    }

    /** The documents directly in the query's collection that pass all its filters. Under LOCK. */
    private static LinkedHashMap<String, HashMap<String, Object>> results(Query q) {
        LinkedHashMap<String, HashMap<String, Object>> r = new LinkedHashMap<>();
        String prefix = q.path + "/";
        for (Map.Entry<String, HashMap<String, Object>> e
                : DOCS.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) >= 0) continue; // in a sub-collection
            boolean ok = true;
            for (Query.Filter f : q.filters) ok = ok && f.matches(e.getValue());
            if (ok) r.put(e.getKey(), e.getValue());
        }
        return r;
    }

    private static QuerySnapshot snapshot(Map<String, HashMap<String, Object>> now,
                                          Map<String, HashMap<String, Object>> previous) {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Object>> e : previous.entrySet()) {
            if (!now.containsKey(e.getKey())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                    new QueryDocumentSnapshot(new DocumentReference(e.getKey()), e.getValue())));
        }
        for (Map.Entry<String, HashMap<String, Object>> e : now.entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(new DocumentReference(e.getKey()), e.getValue());
            docs.add(d);
            HashMap<String, Object> old = previous.get(e.getKey());
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            else if (!old.equals(e.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        }
        return new QuerySnapshot(docs, changes);
    }

    static ListenerRegistration watch(Query q, DocumentReference d, EventListener<?> listener) {
        Watch w = new Watch(q, d, listener);
        synchronized (LOCK) {
            WATCHES.add(w);
            w.check();
        }
        return w;
    }

    /** After a write, under LOCK: each listener whose result changed gets a new snapshot. */
    private static void changed() {
        for (Watch w : WATCHES) w.check();
    }

    private static final class Watch implements ListenerRegistration {
        private static final Object UNSET = new Object();
        private final Query query;
        private final DocumentReference doc;
        private final EventListener<?> listener;
        private Object last = UNSET;
        private volatile boolean removed;

        Watch(Query query, DocumentReference doc, EventListener<?> listener) {
            this.query = query;
            this.doc = doc;
            this.listener = listener;
        }

        @SuppressWarnings("unchecked")
        void check() {
            if (query != null) {
                LinkedHashMap<String, HashMap<String, Object>> now = results(query);
                if (last != UNSET && now.equals(last)) return;
                Map<String, HashMap<String, Object>> previous = last == UNSET
                        ? Collections.<String, HashMap<String, Object>>emptyMap()
                        : (Map<String, HashMap<String, Object>>) last;
                last = now;
                post(snapshot(now, previous));
            } else {
                HashMap<String, Object> now = DOCS.get(doc.path);
                if (last != UNSET && Objects.equals(now, last)) return;
                last = now;
                post(new DocumentSnapshot(doc, now));
            }
        }

        @SuppressWarnings("unchecked")
        private void post(final Object snapshot) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!removed) ((EventListener<Object>) listener).onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (LOCK) {
                WATCHES.remove(this);
            }
        }
    }

    /**
     * A value as the store keeps it: whole numbers as Long, other numbers as Double, maps as
     * HashMap, collections as ArrayList, enums by name, other objects as the map of their getters.
     * Always a new copy of the caller's maps and lists.
     */
    static Object value(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        // Every other Number, including Short, Byte and BigDecimal, is cut to a long here. The
        // public SDK's mapper accepts only Integer, Long, Float and Double and throws for other
        // number types.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Map keys must be strings: " + v);
                m.put((String) e.getKey(), value(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object e : (Collection<?>) v) l.add(value(e));
            return l;
        }
        if (v.getClass().isArray()) throw new IllegalArgumentException("Arrays are not supported, use Lists");
        // Only public getters become fields here. The public SDK's mapper also reads public fields
        // and honors annotations such as @Exclude and @PropertyName. It keeps Date, Timestamp,
        // GeoPoint and FieldValue as their own types rather than as maps of their getters.
        HashMap<String, Object> m = new HashMap<>();
        for (Method method : v.getClass().getMethods()) {
            String n = method.getName();
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getDeclaringClass() == Object.class) continue;
            String prop;
            if (n.startsWith("get") && n.length() > 3) prop = n.substring(3);
            else if (n.startsWith("is") && n.length() > 2 && method.getReturnType() == boolean.class) prop = n.substring(2);
            else continue;
            try {
                m.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), value(method.invoke(v)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not serialize " + v, e);
            }
        }
        return m;
    }

    /** Equality of stored values, a Long equal to a Double of the same number. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && (a instanceof Double || b instanceof Double)) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }
}
