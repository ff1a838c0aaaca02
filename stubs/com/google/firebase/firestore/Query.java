// Stand-in for the Firebase Firestore SDK's Query, written for this project: the filters the
// project uses (whereEqualTo, whereArrayContains) over the in-process store.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    static final class Filter {
        final String field;
        final boolean arrayContains;
        final Object value;

        Filter(String field, boolean arrayContains, Object value) {
            this.field = field;
            this.arrayContains = arrayContains;
            this.value = value;
        }

        boolean matches(Map<String, Object> data) {
            Object v = data.get(field);
            if (!arrayContains) return data.containsKey(field) && Store.same(v, value);
            if (!(v instanceof List)) return false;
            for (Object e : (List<?>) v) if (Store.same(e, value)) return true;
            return false;
        }
    }

    /** Path of the collection queried. */
    final String path;
    final List<Filter> filters;

    Query(String path, List<Filter> filters) {
        this.path = path;
        this.filters = filters;
    }

    private Query with(Filter f) {
        List<Filter> all = new ArrayList<>(filters);
        all.add(f);
        return new Query(path, all);
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, @Nullable Object value) {
        return with(new Filter(field, false, Store.value(value)));
    }

    @NonNull
    public Query whereArrayContains(@NonNull String field, @NonNull Object value) {
        // Any number of array filters can be combined here, while the public SDK throws when one
        // query has more than one array-contains filter.
        return with(new Filter(field, true, Store.value(value)));
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        // The task is already complete when it is returned. The public SDK's get() completes its
        // task later, after reading the cache or the server.
        return Tasks.forResult(Store.query(this));
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return Store.watch(this, null, listener);
    }
}
