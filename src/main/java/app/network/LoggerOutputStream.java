package app.network;

import java.io.ByteArrayOutputStream;

/**
 * Collects what is printed to it and hands it to the logger as one message when flushed or closed.
 */
public class LoggerOutputStream extends ByteArrayOutputStream {
  public final Logger logger;
  public final LogLevel level;

  public LoggerOutputStream(Logger logger, LogLevel level) {
    this.logger = logger;
    this.level = level;
  }

  @Override
  public synchronized void flush() {
    if (size() > 0) {
      logger.write(level, logger.formatMessage(level, toString().trim()));
      reset();
    }
  }

  @Override
  public void close() {
    flush();
  }
}
