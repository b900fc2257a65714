/*
 * Sorts pairs by comparing their first values, and only on a tie by their second values, using the
 * first and second fields inherited from Pair.
 */
package app.network;

/**
 * A pair that sorts by its first value, then by its second.
 */
public final class ByteRange<A extends Comparable<? super A>, B extends Comparable<? super B>>
    extends Pair<A, B> implements Comparable<ByteRange<A, B>> {

  public ByteRange(A first, B second) {
    super(first, second);
  }

  public static <A extends Comparable<? super A>, B extends Comparable<? super B>> ByteRange<A, B> of(
      A first, B second) {
    return new ByteRange<A, B>(first, second);
  }

  @Override
  public int compareTo(ByteRange<A, B> other) {
    // For example, with (2, 9) against (2, 5) the first values tie at 0, so the second values
    // decide and the result is positive.
    int diff = first.compareTo(other.first);
    return diff != 0 ? diff : second.compareTo(other.second);
  }
}
