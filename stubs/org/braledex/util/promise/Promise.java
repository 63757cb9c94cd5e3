// Stand-in for the maker's promise library: a result or a failure to come, over CompletableFuture.
package org.braledex.util.promise;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

/** A result of type V, or a failure of type E or a runtime exception, that may come later. */
public final class Promise<V, E extends Exception> {

    private final CompletableFuture<V> future;

    private Promise(CompletableFuture<V> future) {
        this.future = future;
    }

    /** Returns a promise the future completes: with a result, an E or a runtime exception. */
    public static <V, E extends Exception> Promise<V, E> promise(CompletableFuture<V> future) {
        return new Promise<>(future);
    }

    /** Returns a promise that has the result. */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        return new Promise<>(CompletableFuture.completedFuture(result));
    }

    /** Returns a promise that has failed with the exception. */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        return new Promise<>(CompletableFuture.failedFuture(exception));
    }

    /** Waits for the result; throws the failure. */
    @SuppressWarnings("unchecked")
    public V getOrThrow() throws InterruptedException, E {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw (E) unchecked(e.getCause());
        }
    }

    /** Waits for the result; throws the failure, and an IllegalStateException if the thread is interrupted. */
    public V getOrThrowIfInterrupted() throws E {
        try {
            return getOrThrow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a result", e);
        }
    }

    /** Runs the listener with the result, once it comes. */
    public Promise<V, E> thenOnResult(Consumer<? super V> listener) {
        future.whenComplete((result, failure) -> {
            if (failure == null) {
                listener.accept(result);
            }
        });
        return this;
    }

    /** Runs the listener with the checked failure, once it comes. */
    @SuppressWarnings("unchecked")
    public Promise<V, E> thenOnException(Consumer<? super E> listener) {
        future.whenComplete((result, failure) -> {
            Throwable cause = cause(failure);
            if (cause instanceof Exception && !(cause instanceof RuntimeException)) {
                listener.accept((E) cause);
            }
        });
        return this;
    }

    /** Runs the listener with the runtime exception, once it comes. */
    public Promise<V, E> thenOnRuntimeException(Consumer<? super RuntimeException> listener) {
        future.whenComplete((result, failure) -> {
            if (cause(failure) instanceof RuntimeException) {
                listener.accept((RuntimeException) cause(failure));
            }
        });
        return this;
    }

    /** Returns the promise that the function of the result, or of the checked failure, gives. */
    @SuppressWarnings("unchecked")
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(
            Function<? super V, Promise<VOUT, EOUT>> onResult, Function<? super E, Promise<VOUT, EOUT>> onException) {
        return new Promise<>(future.handle((result, failure) -> {
            Throwable cause = cause(failure);
            if (cause == null) {
                return onResult.apply(result).future;
            } else if (cause instanceof Exception && !(cause instanceof RuntimeException)) {
                return onException.apply((E) cause).future;
            }
            return CompletableFuture.<VOUT>failedFuture(cause);
        }).thenCompose(Function.identity()));
    }

    private static Throwable cause(Throwable failure) {
        return failure instanceof CompletionException ? failure.getCause() : failure;
    }

    private static Throwable unchecked(Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        } else if (cause instanceof Error) {
            throw (Error) cause;
        }
        return cause;
    }
}
