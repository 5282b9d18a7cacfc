// Stand-in for the QuickBlox SDK's QBRequestGetBuilder: filters (eq, in, all), one sort field,
// skip and limit of a dialogs or messages request. select() applies them to what the in-process
// server holds.
package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Only eq, in, all and the two sorts exist here; the SDK builder also has operators such as ne,
 * nin, gt and lt, and it sends every rule to the server as query parameters rather than filtering
 * in memory.
 */
public class QBRequestGetBuilder {
    private int limit = 100;
    private int skip;
    private final List<Object[]> filters = new ArrayList<>(); // {operator, field, values}
    private String sortField;
    private boolean sortDescending;

    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public QBRequestGetBuilder setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /** The field equals the value (a list field: contains it). */
    public QBRequestGetBuilder eq(String field, Object value) {
        filters.add(new Object[]{"in", field, new Object[]{value}});
        return this;
    }

    /** The field equals one of the values (a list field: contains one of them). */
    public QBRequestGetBuilder in(String field, Object... values) {
        filters.add(new Object[]{"in", field, values});
        return this;
    }

    /** The list field contains every value. */
    public QBRequestGetBuilder all(String field, Object... values) {
        filters.add(new Object[]{"all", field, values});
        return this;
    }

    public QBRequestGetBuilder sortAsc(String field) {
        sortField = field;
        sortDescending = false;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        sortField = field;
        sortDescending = true;
        return this;
    }

    /** Stand-in helper: reads a named field of an item (null when the item has no such field). */
    public interface FieldReader<T> {
        Object read(T item, String field);
    }

    /** Stand-in helper: the items that pass the filters, sorted (stable), then skip and limit. */
    public <T> ArrayList<T> select(List<T> items, final FieldReader<T> reader) {
        ArrayList<T> out = new ArrayList<>();
        for (T item : items) {
            if (accepts(item, reader)) out.add(item);
        }
        if (sortField != null) {
            Collections.sort(out, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    int c = compareValues(reader.read(a, sortField), reader.read(b, sortField));
                    return sortDescending ? -c : c;
                }
            });
        }
        int from = Math.min(Math.max(skip, 0), out.size());
        int to = Math.min(out.size(), from + Math.max(limit, 0));
        return new ArrayList<>(out.subList(from, to));
    }

    private <T> boolean accepts(T item, FieldReader<T> reader) {
        for (Object[] filter : filters) {
            Object value = reader.read(item, (String) filter[1]);
            Object[] wanted = (Object[]) filter[2];
            Collection<?> have = value instanceof Collection ? (Collection<?>) value
                    : Collections.singletonList(value);
            boolean all = "all".equals(filter[0]);
            int found = 0;
            for (Object w : wanted) {
                if (containsValue(have, w)) found++;
            }
            if (all ? found < wanted.length : found == 0) return false;
        }
        return true;
    }

    // Values are compared by their text, so 42, 42L and "42" are the same id
    private static boolean containsValue(Collection<?> have, Object wanted) {
        for (Object h : have) {
            if (String.valueOf(h).equals(String.valueOf(wanted))) return true;
        }
        return false;
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
