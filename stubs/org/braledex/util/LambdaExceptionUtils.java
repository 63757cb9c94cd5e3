// Stand-in for the maker's utility library: lambdas that may throw checked exceptions.
package org.braledex.util;

import java.util.function.Consumer;
import java.util.function.Function;

/** Wraps lambdas that throw checked exceptions so that the exception escapes unchanged. */
public final class LambdaExceptionUtils {

    private LambdaExceptionUtils() {
    }

    /** A consumer that may throw. */
    @FunctionalInterface
    public interface ConsumerWithExceptions<T, E extends Exception> {
        /** Accepts the value. */
        void accept(T t) throws E;
    }

    /** A function that may throw. */
    @FunctionalInterface
    public interface FunctionWithExceptions<T, R, E extends Exception> {
        /** Applies the function. */
        R apply(T t) throws E;
    }

    /** A consumer that rethrows the checked exception of the given one. */
    public static <T, E extends Exception> Consumer<T> rethrowConsumer(ConsumerWithExceptions<T, E> consumer) throws E {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throwAsUnchecked(e);
            }
        };
    }

    /** A function that rethrows the checked exception of the given one. */
    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(FunctionWithExceptions<T, R, E> function)
            throws E {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                throwAsUnchecked(e);
                return null;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAsUnchecked(Exception e) throws E {
        throw (E) e;
    }
}
