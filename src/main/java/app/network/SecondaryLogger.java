package app.network;

/**
 * Logger writing one line per message to standard output.
 */
public class SecondaryLogger extends Logger {
  public SecondaryLogger(Class<?> cls) {
    super(cls);
  }

  @Override
  public Logger createLogger(Class<?> cls) {
    return new SecondaryLogger(cls);
  }

  @Override
  public void write(LogLevel level, String message) {
    System.out.println(message);
  }
}
