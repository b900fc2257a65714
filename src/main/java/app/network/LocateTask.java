package app.network;

/**
 * Starts a CellLocationTracker's phone-state listening on the TaskExecutor thread, whose looper
 * then delivers the listener's callbacks.
 */
public class LocateTask implements Runnable {
  public final CellLocationTracker tracker;

  public LocateTask(CellLocationTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void run() {
    CellLocationTracker.invokeStartListening(tracker);
  }
}
