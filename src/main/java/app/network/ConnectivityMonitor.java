/*
 * Tracks network connectivity for an Android context by registering a broadcast receiver while
 * started, and resets the state to INITIAL on each start and stop. start and stop are meant to be
 * paired: start only logs at debug and returns when a receiver is already registered, and stop
 * does the same when none is. The static access methods let code holding a monitor reference read
 * or replace its state, reach its logger and fire notifyStateChanged. The receiver built in start
 * is handed this monitor.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ConnectivityMonitor extends NetworkMonitor {

  public static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

  /**
   * Non-null exactly while registered, so start and stop use it as their "is running" flag.
   */
  public BroadcastReceiver receiver;
  public final Logger logger = Logger.getLogger(ConnectivityMonitor.class);
  public Context context;
  public ConnectivityState state;

  /**
   * A new monitor starts in INITIAL with no receiver; nothing is registered until start is called.
   */
  public ConnectivityMonitor(ContextProvider ctx) {
    int guard = NetworkMonitor.guard;
    this.context = ctx.getContext();
    this.state = ConnectivityState.INITIAL;
    if (guard != 0) {
      Logger.enabled ^= true;
    }
  }

  public static ConnectivityState accessState(ConnectivityMonitor monitor) {
    return monitor.state;
  }

  /**
   * Returns the new state so a caller can assign and use it in one expression; observers are not
   * told unless accessNotify is called as well.
   */
  public static ConnectivityState accessSetState(ConnectivityMonitor monitor, ConnectivityState state) {
    monitor.state = state;
    return state;
  }

  public static Logger accessLogger(ConnectivityMonitor monitor) {
    return monitor.logger;
  }

  public static void accessNotify(ConnectivityMonitor monitor) {
    monitor.notifyStateChanged();
  }

  @Override
  public NetworkMonitor createInstance(ContextProvider context) {
    return new ConnectivityMonitor(context);
  }

  @Override
  public void start() {
    if (receiver != null) {
      logger.debug(STRINGS[3]);
      return;
    }
    // The state is reset before registering, so a value left from an earlier run is not reported
    // once the receiver starts delivering.
    receiver = new ConnectivityReceiver(this);
    state = ConnectivityState.INITIAL;
    IntentFilter intentFilter = new IntentFilter(STRINGS[2]);
    context.registerReceiver(receiver, intentFilter);
  }

  @Override
  public void stop() {
    if (receiver == null) {
      logger.debug(STRINGS[1]);
      return;
    }
    // Any failure from unregisterReceiver is logged at debug and swallowed. The finally block
    // still clears the receiver and state, so a later start registers anew.
    try {
      context.unregisterReceiver(receiver);
    } catch (Throwable e) {
      logger.debugThrowable(STRINGS[0], e);
    } finally {
      receiver = null;
      state = ConnectivityState.INITIAL;
    }
  }

  @Override
  public synchronized ConnectivityState getState() {
    return state;
  }

  /**
   * XORs each character with a key that cycles through five values by position. For example, index
   * 7 uses the key for 7 % 5 = 2, which is 119. The result is interned.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 96;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 119;
          break;
        case 3:
          key = 74;
          break;
        default:
          key = 91;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
}
