/*
 * Keeps observers under the instance lock. addObserver wakes threads waiting on the lock, and
 * takeObservers hands over the whole list, waiting up to a timeout if it is empty.
 */
package app.network;

import java.util.ArrayList;
import java.util.List;

public class ObserverList implements ObserverSink {
  public ArrayList<Observer> observers;

  public ObserverList(Observer ... obs) {
    int guard = LoopGuard.flag;
    observers = new ArrayList<Observer>(obs.length);
    for (Observer observer : obs) {
      if (observer != null) {
        // The constructor adds nothing directly; each non-null observer's attach is given this
        // list.
        observer.attach(this);
      }
      if (guard != 0) {
        break;
      }
    }
  }

  @Override
  public synchronized void addObserver(Observer obs) {
    // An observer equal to one already held is not added again; notifyAll still wakes any waiting
    // takeObservers.
    if (!observers.contains(obs)) {
      observers.add(obs);
    }
    notifyAll();
  }

  public synchronized List<Observer> takeObservers(long millis) throws InterruptedException {
    if (observers.isEmpty()) {
      // wait can end by timeout, notify or a spurious wakeup, so the list returned may still be
      // empty. Swapping in a fresh list keeps the returned one unshared.
      wait(millis);
    }
    ArrayList<Observer> o = observers;
    observers = new ArrayList<Observer>();
    return o;
  }
}
