package app.network;

/**
 * A source of updates (cells, connectivity): once attached to a sink it reports itself there
 * each time it has news.
 */
public interface Observer {
  void attach(ObserverSink sink);
}
