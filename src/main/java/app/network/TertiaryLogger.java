package app.network;

/**
 * Logger writing one line per message to standard error.
 */
public class TertiaryLogger extends Logger {
  public TertiaryLogger(Class<?> cls) {
    super(cls);
  }

  @Override
  public Logger createLogger(Class<?> cls) {
    return new TertiaryLogger(cls);
  }

  @Override
  public void write(LogLevel level, String message) {
    System.err.println(message);
  }
}
