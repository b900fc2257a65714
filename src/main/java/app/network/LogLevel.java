package app.network;

/**
 * Levels of Logger, lowest first: L lets every level through as the minimum, then a verbose,
 * b debug, c info, d warn and e error.
 */
public enum LogLevel {
  L, a, b, c, d, e
}
