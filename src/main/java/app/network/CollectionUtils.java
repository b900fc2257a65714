package app.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * List helpers of the positioning engine. The methods that take a comparator expect lists sorted
 * by it, as the engine keeps them.
 */
public final class CollectionUtils {

  /** The elements that the filter accepts, in their order. */
  public static <T> Iterable<T> filter(Iterable<T> items, Filter<? super T> filter) {
    List<T> accepted = new ArrayList<T>();
    for (T item : items) {
      if (filter.accept(item)) {
        accepted.add(item);
      }
    }
    return accepted;
  }

  /** Removes the elements that the filter accepts. */
  public static <T> void removeIf(Collection<? extends T> items, Filter<? super T> filter) {
    Iterator<? extends T> it = items.iterator();
    while (it.hasNext()) {
      if (filter.accept(it.next())) {
        it.remove();
      }
    }
  }

  public static <T> boolean isSorted(List<? extends T> list, Comparator<? super T> order) {
    for (int i = 1; i < list.size(); i++) {
      if (order.compare(list.get(i - 1), list.get(i)) > 0) {
        return false;
      }
    }
    return true;
  }

  /** True when no two neighbours are equal by the comparator. */
  public static <T> boolean isUniqueBy(List<? extends T> list, Comparator<? super T> order) {
    for (int i = 1; i < list.size(); i++) {
      if (order.compare(list.get(i - 1), list.get(i)) == 0) {
        return false;
      }
    }
    return true;
  }

  /** Removes each element equal by the comparator to the one before it. */
  public static <T> void removeDuplicates(List<? extends T> list, Comparator<? super T> order) {
    Iterator<? extends T> it = list.iterator();
    T previous = null;
    boolean first = true;
    while (it.hasNext()) {
      T item = it.next();
      if (!first && order.compare(previous, item) == 0) {
        it.remove();
      } else {
        previous = item;
        first = false;
      }
    }
  }

  /** Keeps the elements whose mask entry is true. */
  public static void retainMarked(List<?> list, boolean[] mask) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (!mask[i]) {
        list.remove(i);
      }
    }
  }

  /** Removes the elements whose mask entry is true. */
  public static void removeMarked(List<?> list, boolean[] mask) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (mask[i]) {
        list.remove(i);
      }
    }
  }

  /** True when every element of {@code part} has an equal in {@code whole}. */
  public static <T> boolean containsAll(List<? extends T> whole, List<? extends T> part,
      Comparator<? super T> order) {
    return countUnmatchedIn(part, whole, order) == 0;
  }

  /** How many elements of {@code a} have an equal in {@code b}. */
  public static <T> int countCommon(List<? extends T> a, List<? extends T> b,
      Comparator<? super T> order) {
    return a.size() - countUnmatchedIn(a, b, order);
  }

  /** How many elements of either list have no equal in the other. */
  public static <T> int countUnmatched(List<? extends T> a, List<? extends T> b,
      Comparator<? super T> order) {
    return countUnmatchedIn(a, b, order) + countUnmatchedIn(b, a, order);
  }

  /** Keeps in each list only the elements that have an equal in the other. */
  public static <T> void retainCommon(List<? extends T> a, List<? extends T> b,
      Comparator<? super T> order) {
    List<T> keptA = new ArrayList<T>(a);
    removeUnmatched(a, keptA, b, order);
    removeUnmatched(b, new ArrayList<T>(b), keptA, order);
  }

  /** The oldest observation, or null for none. */
  public static <T extends Observation> T minElement(Collection<T> items) {
    T oldest = null;
    for (T item : items) {
      if (oldest == null || item.getTime().compareTo(oldest.getTime()) < 0) {
        oldest = item;
      }
    }
    return oldest;
  }

  public static double minOf(Double value, double limit) {
    return Math.min(value, limit);
  }

  private static <T> int countUnmatchedIn(List<? extends T> a, List<? extends T> b,
      Comparator<? super T> order) {
    int unmatched = 0;
    for (T item : a) {
      if (!containsEqual(b, item, order)) {
        unmatched++;
      }
    }
    return unmatched;
  }

  private static <T> void removeUnmatched(List<? extends T> list, List<T> items,
      List<? extends T> other, Comparator<? super T> order) {
    for (int i = items.size() - 1; i >= 0; i--) {
      if (!containsEqual(other, items.get(i), order)) {
        list.remove(i);
      }
    }
  }

  private static <T> boolean containsEqual(List<? extends T> list, T item,
      Comparator<? super T> order) {
    for (T other : list) {
      if (order.compare(other, item) == 0) {
        return true;
      }
    }
    return false;
  }
}
