package app.network;

/**
 * Chooses where Logger writes: nowhere, Logcat, standard output or standard error.
 */
public final class LoggingConfig {
  public enum Backend { NONE, LOGCAT, STDOUT, STDERR }

  public static Backend backend = Backend.LOGCAT;
}
