/*
 * A logging base class with a process-wide minimum level and one backend, picked once in the
 * static initializer, that creates per-class loggers for getLogger. Every level method funnels
 * into log. log checks isLoggable, then either writes a formatted line through the subclass's
 * write, or, when a Throwable is given, prints the message and stack trace into the stream from
 * openStream. Subclasses supply createLogger and write.
 */
package app.network;

import java.io.OutputStream;
import java.io.PrintStream;

public abstract class Logger {
  /**
   * Holds a level name that the static block matches against LogLevel names.
   */
  private static final String CONFIG_MIN_LEVEL = decodeString(stringToChars(""));
  public static final String[] FORMATS =
      new String[] {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars(""))
      };
  public static boolean enabled;
  public static boolean debugMode;

  public final String name;
  public static LogLevel minLevel = LogLevel.L;
  public static Logger backend = null;

  static {
    // When no LogLevel name equals the configured string, minLevel keeps its default LogLevel.L.
    for (LogLevel level : LogLevel.values()) {
      if (level.name().equals(CONFIG_MIN_LEVEL)) {
        minLevel = level;
        break;
      }
    }
    // the switch table maps the configured backend to case 1, 2 or 3
    switch (LoggerSwitchMap.backendCases[LoggingConfig.backend.ordinal()]) {
      case 1:
        backend = new PrimaryLogger(Logger.class);
        break;
      case 2:
        backend = new SecondaryLogger(Logger.class);
        break;
      case 3:
        backend = new TertiaryLogger(Logger.class);
        break;
      // Any case value other than 1, 2 or 3 falls back to DefaultLogger.
      default:
        backend = new DefaultLogger();
    }
  }

  /**
   * With a null name, formatMessage appends the text "null" where the class name would go, since
   * StringBuilder does that for a null String.
   */
  public Logger() {
    this.name = null;
  }

  /**
   * Delegates to the no-argument constructor, so name is null whatever logger is passed.
   */
  public Logger(DefaultLogger logger) {
    this();
  }

  public Logger(Class<?> cls) {
    this.name = cls.getName();
  }

  /**
   * Returns logger based on 'cls'.
   *
   * @param cls is the calling class.
   * @return the logger responsible.
   */
  public static synchronized Logger getLogger(Class<?> cls) {
    // Synchronized on Logger.class; every logger comes from the backend chosen when the class was
    // loaded.
    return backend.createLogger(cls);
  }

  public abstract Logger createLogger(Class<?> cls);

  public abstract void write(LogLevel level, String message);

  /**
   * On the Throwable path the message is printed without the thread id, name and level prefix.
   * Closing the PrintStream in finally also closes the LoggerOutputStream beneath it.
   */
  public void log(LogLevel level, String message, Throwable t) {
    if (isLoggable(level)) {
      if (t == null) {
        write(level, formatMessage(level, message));
      } else {
        PrintStream printStream = new PrintStream(openStream(level));
        try {
          printStream.println(message);
          t.printStackTrace(printStream);
        } finally {
          printStream.close();
        }
      }
    }
  }

  public final void verbose(String message) {
    log(LogLevel.a, message, null);
  }

  public boolean isVerboseEnabled() {
    return isLoggable(LogLevel.a);
  }

  public boolean isLoggable(LogLevel level) {
    // Enum compareTo follows declaration order, so a level passes only when it is declared at or
    // after minLevel and LevelFilter also enables it. For example, if minLevel is the third
    // constant, the second is rejected.
    return minLevel.compareTo(level) <= 0 && LevelFilter.isEnabled(level);
  }

  public final OutputStream openStream(LogLevel level) {
    return new LoggerOutputStream(this, level);
  }

  public final String formatMessage(LogLevel level, String message) {
    // The layout is FORMATS[1], thread id, a space, name, FORMATS[3], level, FORMATS[2], then the
    // message. The 256 extra capacity covers the prefix so the builder seldom grows.
    StringBuilder sb = new StringBuilder(256 + message.length());
    sb.append(FORMATS[1]);
    sb.append(Thread.currentThread().getId());
    sb.append(" ");
    sb.append(name);
    sb.append(FORMATS[3]);
    sb.append(level.toString());
    sb.append(FORMATS[2]);
    sb.append(message);
    return sb.toString();
  }

  public final void debug(String message) {
    log(LogLevel.b, message, null);
  }

  public final void debugThrowable(String message, Throwable t) {
    log(LogLevel.b, message, t);
  }

  public boolean isDebugEnabled() {
    return isLoggable(LogLevel.b);
  }

  public final void info(String message) {
    log(LogLevel.c, message, null);
  }

  public final void infoThrowable(String message, Throwable t) {
    log(LogLevel.c, message, t);
  }

  public boolean isInfoEnabled() {
    return isLoggable(LogLevel.c);
  }

  public final void warn(String message) {
    log(LogLevel.d, message, null);
  }

  public final void warnThrowable(String message, Throwable t) {
    log(LogLevel.d, message, t);
  }

  public boolean isWarnEnabled() {
    return isLoggable(LogLevel.d);
  }

  public final void error(String message) {
    log(LogLevel.e, message, null);
  }

  public final void errorThrowable(String message, Throwable t) {
    log(LogLevel.e, message, t);
  }

  public boolean isErrorEnabled() {
    return isLoggable(LogLevel.e);
  }

  /**
   * Uses the same five-key XOR cycle as the other decoders but with its own keys, and changes the
   * caller's array in place. Index 3 reuses 0x4c, the key of index 0.
   */
  public static String decodeString(char[] chars) {
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 0x4c;
          break;

        case 1:
          key = 0x6d;
          break;

        case 2:
          key = 0x3e;
          break;

        case 3:
          key = 0x4c;
          break;

        default:
          key = 0x7f;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * A one-character array has that character flipped with 127 before it reaches decodeString.
   * Arrays of two or more characters are returned untouched.
   */
  public static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    // an empty string never leaves this loop
    while (chars.length < 2) {
      if (chars.length != 0) {
        chars[0] = (char) (chars[0] ^ 127);
        return chars;
      }
    }
    return chars;
  }
}
