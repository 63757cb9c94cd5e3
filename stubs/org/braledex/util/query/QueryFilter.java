// Stand-in for the maker's query library: a filter over named fields, evaluated against a record's values.
package org.braledex.util.query;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/** A query filter on fields of type F. */
public final class QueryFilter<F> {

    private final Predicate<Function<? super F, ?>> test;

    private QueryFilter(Predicate<Function<? super F, ?>> test) {
        this.test = test;
    }

    /** Matches when the field's value equals the value; a stored string matches a value by its string form. */
    public static <F> QueryFilter<F> equalTo(F field, Object value) {
        return new QueryFilter<>(values -> {
            Object stored = values.apply(field);
            return stored instanceof String && value != null
                    ? stored.equals(value.toString()) : Objects.equals(stored, value);
        });
    }

    /** Matches when every filter matches. */
    @SafeVarargs
    public static <F> QueryFilter<F> and(QueryFilter<F>... filters) {
        return new QueryFilter<>(values -> Arrays.stream(filters).allMatch(filter -> filter.matches(values)));
    }

    /** Matches when any filter matches. */
    @SafeVarargs
    public static <F> QueryFilter<F> or(QueryFilter<F>... filters) {
        return new QueryFilter<>(values -> Arrays.stream(filters).anyMatch(filter -> filter.matches(values)));
    }

    /** Whether a record, given by the value of each field, matches this filter. */
    public boolean matches(Function<? super F, ?> values) {
        return test.test(values);
    }
}
