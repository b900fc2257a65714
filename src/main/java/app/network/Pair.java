/*
 * Holds two final values, either of which may be null, with value equality and hashing over both
 * of them.
 */
package app.network;

/**
 * Two values handed on together.
 */
public class Pair<A, B> {
  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> of(A first, B second) {
    return new Pair<A, B>(first, second);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Pair)) {
      return false;
    }
    Pair<?, ?> that = (Pair<?, ?>) other;
    // Compares each side null-safely, so two pairs of nulls are equal; any Pair subclass passes
    // the instanceof test.
    return (first == null ? that.first == null : first.equals(that.first))
        && (second == null ? that.second == null : second.equals(that.second));
  }

  @Override
  public int hashCode() {
    // Null counts as 0, so (null, null) hashes to 0, consistent with equals.
    return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
  }

  @Override
  public String toString() {
    return "(" + first + "," + second + ")";
  }
}
