package app.network;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs tasks one after the other on a thread of its own that has a looper, so that listeners
 * created by a task get their callbacks there.
 */
public final class TaskExecutor {
  public static Handler handler;

  public static synchronized Future<?> submit(Runnable task) {
    if (handler == null) {
      HandlerThread thread = new HandlerThread(TaskExecutor.class.getSimpleName());
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    FutureTask<Object> future = new FutureTask<Object>(task, null);
    handler.post(future);
    return future;
  }
}
