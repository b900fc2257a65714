package app.network;

/**
 * Logger used when no backend is configured: it drops every message.
 */
public class DefaultLogger extends Logger {
  public DefaultLogger() {
    super((DefaultLogger) null);
  }

  @Override
  public Logger createLogger(Class<?> cls) {
    return this;
  }

  @Override
  public void write(LogLevel level, String message) {
  }
}
