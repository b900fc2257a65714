package app.network;

/**
 * Picks elements out of a collection (see CollectionUtils.filter and removeIf).
 */
public interface Filter<T> {
  boolean accept(T item);
}
