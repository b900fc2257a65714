// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a long-running task that
// reports progress and completion to listeners on the main thread.
package com.esri.arcgisruntime.concurrent;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.concurrent.ExceptionUtils;
import com.esri.arcgisruntime.internal.concurrent.MainThreadUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class Job {
    public enum Status { NOT_STARTED, STARTED, SUCCEEDED, FAILED }

    public static final class Message {
        private final String message;

        public Message(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private Status status = Status.NOT_STARTED;
    private int progress;
    private ArcGISRuntimeException error;
    private final List<Message> messages = new ArrayList<>();
    private final List<Runnable> progressListeners = new ArrayList<>();
    private final List<Runnable> doneListeners = new ArrayList<>();

    /** Does the job's work; runs on the main thread after start. */
    protected abstract void execute() throws Exception;

    /** Starts the job once; later calls return false. */
    public boolean start() {
        synchronized (this) {
            if (status != Status.NOT_STARTED) {
                return false;
            }
            status = Status.STARTED;
        }
        // In this stub execute runs on the main thread. In the ArcGIS Runtime SDK a job's work
        // runs in the background, and only its listeners are called on the main thread.
        MainThreadUtils.post(this::run);
        return true;
    }

    private void run() {
        ArcGISRuntimeException failure = null;
        try {
            execute();
        } catch (Exception e) {
            failure = ExceptionUtils.convert(e);
            addMessage(failure.getMessage());
        }
        List<Runnable> listeners;
        synchronized (this) {
            error = failure;
            status = failure == null ? Status.SUCCEEDED : Status.FAILED;
            listeners = new ArrayList<>(doneListeners);
            doneListeners.clear();
        }
        if (failure == null) {
            setProgress(100);
        }
        for (Runnable listener : listeners) {
            MainThreadUtils.post(listener);
        }
    }

    protected void setProgress(int value) {
        List<Runnable> listeners;
        synchronized (this) {
            progress = value;
            listeners = new ArrayList<>(progressListeners);
        }
        for (Runnable listener : listeners) {
            MainThreadUtils.post(listener);
        }
    }

    protected synchronized void addMessage(String text) {
        messages.add(new Message(text));
    }

    public synchronized Status getStatus() {
        return status;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized ArcGISRuntimeException getError() {
        return error;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void addProgressChangedListener(Runnable listener) {
        progressListeners.add(listener);
    }

    public void addJobDoneListener(Runnable listener) {
        synchronized (this) {
            if (status != Status.SUCCEEDED && status != Status.FAILED) {
                doneListeners.add(listener);
                return;
            }
        }
        MainThreadUtils.post(listener);
    }
}
