package app.network;

import java.util.ArrayList;

/**
 * A source of cell records (see CellLocationTracker): opened, asked now and then for the cells
 * heard since, closed. Reports to the sink it is attached to whenever it has heard something new.
 */
public abstract class Dispatcher implements Observer {
  public ObserverSink sink;

  public abstract Dispatcher createFor(ContextProvider contextProvider);

  /** Adds the cells heard since the last call to the list. */
  public abstract void dispatch(ArrayList<CellRecord> records);

  public abstract void open();

  public abstract void close();

  public abstract String getName();

  public abstract boolean isActive();

  @Override
  public synchronized void attach(ObserverSink sink) {
    this.sink = sink;
  }

  public void notifyUpdate() {
    ObserverSink target;
    synchronized (this) {
      target = sink;
    }
    if (target != null) {
      target.addObserver(this);
    }
  }
}
