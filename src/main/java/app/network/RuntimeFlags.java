package app.network;

/**
 * Control-flow flag read by OrbitDecoder; false leaves TaskRunner.flowFlag alone.
 */
public final class RuntimeFlags {
  public static boolean toggleFlow;
}
