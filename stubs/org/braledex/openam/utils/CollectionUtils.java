// Stand-in for the platform's collection helpers.
package org.braledex.openam.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Collection helpers. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** A mutable set of the values, in order. */
    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** A mutable list of the values. */
    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** The first item, or null when the collection is null or empty. */
    public static <T> T getFirstItem(Collection<T> items) {
        return isEmpty(items) ? null : items.iterator().next();
    }

    /** The items of the first set that are also in the second, in the first's order. */
    public static <T> Set<T> intersection(Set<T> first, Set<T> second) {
        Set<T> result = new LinkedHashSet<>(first);
        result.retainAll(second);
        return result;
    }

    /** Whether the collection is null or empty. */
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /** Whether the collection has items. */
    public static boolean isNotEmpty(Collection<?> items) {
        return !isEmpty(items);
    }

    /** Whether the map has entries. */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /** The array's items in reverse order. */
    public static <T> Iterable<T> reversed(T[] items) {
        List<T> list = asList(items);
        Collections.reverse(list);
        return list;
    }
}
