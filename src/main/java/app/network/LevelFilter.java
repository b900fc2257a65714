package app.network;

import java.util.EnumSet;

/**
 * Levels switched off for every logger, whatever the minimum level; none at first.
 */
public final class LevelFilter {
  public static final EnumSet<LogLevel> disabled = EnumSet.noneOf(LogLevel.class);

  public static boolean isEnabled(LogLevel level) {
    return !disabled.contains(level);
  }
}
