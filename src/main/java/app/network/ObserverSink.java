package app.network;

/**
 * Collects the observers that have news (see ObserverList).
 */
public interface ObserverSink {
  void addObserver(Observer observer);
}
