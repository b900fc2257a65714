package app.network;

/**
 * Watches the device's network connection (see ConnectivityMonitor) and reports to the sink it is
 * attached to whenever the state changes.
 */
public abstract class NetworkMonitor implements Observer {
  public static int guard;

  public ObserverSink sink;

  public abstract NetworkMonitor createInstance(ContextProvider context);

  public abstract void start();

  public abstract void stop();

  public abstract ConnectivityState getState();

  @Override
  public synchronized void attach(ObserverSink sink) {
    this.sink = sink;
  }

  public void notifyStateChanged() {
    ObserverSink target;
    synchronized (this) {
      target = sink;
    }
    if (target != null) {
      target.addObserver(this);
    }
  }
}
