// Stand-in for the uz.mold.job library, which no registry serves: the result of a ShortJob,
// handed to the done, fail and always callbacks on the main thread (also to callbacks added after
// the result arrived).
package uz.mold.job;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Promise<T> {

    public interface OnDone<T> {
        void onDone(T result);
    }

    public interface OnFail {
        void onFail(Throwable e);
    }

    public interface OnAlways<T> {
        void onAlways(boolean isSuccess, T result, Throwable error);
    }

    private final List<Object> callbacks = new ArrayList<>();
    private boolean finished;
    private boolean cancelled;
    private T result;
    private Throwable error;

    public synchronized Promise<T> done(OnDone<T> callback) {
        return add(callback);
    }

    public synchronized Promise<T> fail(OnFail callback) {
        return add(callback);
    }

    public synchronized Promise<T> always(OnAlways<T> callback) {
        return add(callback);
    }

    private Promise<T> add(Object callback) {
        callbacks.add(callback);
        if (finished) {
            post();
        }
        return this;
    }

    synchronized void finish(T result, Throwable error) {
        this.result = result;
        this.error = error;
        this.finished = true;
        post();
    }

    /** Drops every callback not yet handed; the result, when it comes, goes nowhere. */
    synchronized void cancel() {
        cancelled = true;
        callbacks.clear();
    }

    private void post() {
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        List<Object> pending;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        boolean success = error == null;
        for (Object callback : pending) {
            if (callback instanceof OnDone) {
                if (success) {
                    ((OnDone<T>) callback).onDone(result);
                }
            } else if (callback instanceof OnFail) {
                if (!success) {
                    ((OnFail) callback).onFail(error);
                }
            } else {
                ((OnAlways<T>) callback).onAlways(success, result, error);
            }
        }
    }
}
