// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a future that is
// completed by the code that made it; its done listeners run on the main thread.
package com.esri.arcgisruntime.internal.concurrent;

import com.esri.arcgisruntime.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultFuture<V> implements ListenableFuture<V> {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private V value;
    private Throwable error;

    public static <V> ResultFuture<V> completed(V value) {
        ResultFuture<V> future = new ResultFuture<>();
        future.set(value);
        return future;
    }

    public static <V> ResultFuture<V> failed(Throwable error) {
        ResultFuture<V> future = new ResultFuture<>();
        future.setException(error);
        return future;
    }

    public boolean set(V result) {
        return finish(result, null, false);
    }

    public boolean setException(Throwable failure) {
        return finish(null, failure, false);
    }

    private boolean finish(V result, Throwable failure, boolean cancel) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            value = result;
            error = failure;
            cancelled = cancel;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (Runnable listener : toRun) {
            MainThreadUtils.post(listener);
        }
        return true;
    }

    /**
     * The mayInterruptIfRunning flag is ignored in this stub: cancelling only marks the future
     * done and cancelled and interrupts no thread. The java.util.concurrent.Future contract
     * instead lets true interrupt the thread running the task.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return finish(null, null, true);
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private V result() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error.getMessage(), error);
        }
        return value;
    }

    @Override
    public void addDoneListener(Runnable listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        MainThreadUtils.post(listener);
    }

    @Override
    public synchronized boolean removeDoneListener(Runnable listener) {
        return listeners.remove(listener);
    }
}
