package app.network;

/**
 * Control-flow flag read by the loops of MathStats and ObserverList; 0 lets them run to the end.
 */
public final class LoopGuard {
  public static int flag;
}
