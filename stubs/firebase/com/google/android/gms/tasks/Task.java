// Stand-in for the push service's client library: a finished task whose listeners run on the
// main thread, as the real client's do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;
    private final Exception error;

    private Task(T result, Exception error) { this.result = result; this.error = error; }

    public static <T> Task<T> done(T result) { return new Task<>(result, null); }

    public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

    public boolean isSuccessful() { return error == null; }

    public T getResult() {
        // A failed task throws IllegalStateException here, unlike the real Task, which throws
        // RuntimeExecutionException.
        if (error != null) throw new IllegalStateException(error);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
