package app.network;

/**
 * Maps each LoggingConfig backend (by ordinal) to its case in Logger's set-up: 1 Logcat, 2 standard
 * output, 3 standard error, 0 none.
 */
public final class LoggerSwitchMap {
  public static final int[] backendCases = new int[LoggingConfig.Backend.values().length];

  static {
    backendCases[LoggingConfig.Backend.LOGCAT.ordinal()] = 1;
    backendCases[LoggingConfig.Backend.STDOUT.ordinal()] = 2;
    backendCases[LoggingConfig.Backend.STDERR.ordinal()] = 3;
  }
}
