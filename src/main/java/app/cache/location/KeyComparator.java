/*
 * Comparator that orders objects by a Comparable key that subclasses extract in key; key must not
 * return null for the left argument, since compare calls compareTo on it.
 */
package app.cache.location;

import java.util.Comparator;

public abstract class KeyComparator<T, U extends Comparable<? super U>>
        implements Comparator<T> {

    public abstract U key(T arg);

    @Override
    public int compare(T lhs, T rhs) {
        return key(lhs).compareTo(key(rhs));
    }
}
