/*
 * Writes each message to Logcat at a priority derived from its LogLevel, tagged with the simple
 * name of the class that the logger was created for.
 */
package app.network;

import android.util.Log;

/**
 * Logger writing to Logcat, tagged with the logging class's simple name.
 */
public class PrimaryLogger extends Logger {
  public final String tag;

  public PrimaryLogger(Class<?> cls) {
    super(cls);
    this.tag = cls.getSimpleName();
  }

  @Override
  public Logger createLogger(Class<?> cls) {
    return new PrimaryLogger(cls);
  }

  @Override
  public void write(LogLevel level, String message) {
    int priority;
    // L and b have no case of their own, so both fall to default and are logged as DEBUG.
    switch (level) {
      case a:
        priority = Log.VERBOSE;
        break;
      case c:
        priority = Log.INFO;
        break;
      case d:
        priority = Log.WARN;
        break;
      case e:
        priority = Log.ERROR;
        break;
      default:
        priority = Log.DEBUG;
    }
    Log.println(priority, tag, message);
  }
}
