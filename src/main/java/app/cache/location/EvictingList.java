package app.cache.location;

import app.network.ByteRange;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class EvictingList implements Iterable<EntryGroup> {
	private static final boolean assertionsOff;
	public final List<EntryGroup> items = new LinkedList<EntryGroup>();
	public final int capacity;
	public int cellCount;
	public int accessPointCount;
	public int fixCount;
	public static final String[] messages = new String[] { "".intern(), "".intern(), "".intern() };

	public EvictingList(int capacityValue) {
		capacity = capacityValue;
		clear();
		if (capacityValue < 1) {
			throw new IllegalArgumentException(messages[1] + capacityValue);
		}
	}

	public static int compareRecords(FetchPayload first, FetchPayload second) {
		if (first == null && second == null) {
			return 0;
		}
		if (first == null || second == null) {
			return first == null ? -1 : 1;
		}
		final ByteRange<Integer, Integer> p = ByteRange.of(first.getStart(), second.getEnd());
		final ByteRange<Integer, Integer> q = ByteRange.of(Integer.valueOf(second.getStart()), Integer.valueOf(first.getEnd()));
		return p.compareTo(q);
	}

	public final ListIterator<EntryGroup> seekMatch(ListIterator<EntryGroup> from, EntryGroup target) {
		while (from.hasNext()) {
			if (target.matches(from.next())) {
				return from;
			}
		}
		return null;
	}

	public void clear() {
		items.clear();
		accessPointCount = cellCount = fixCount = 0;
	}

	public final void account(EntryGroup item) {
		accessPointCount += item.getPrimary().size();
		cellCount += item.getSecondary().size();
		fixCount += item.getFixes().size();
	}

	public final void unaccount(EntryGroup item) {
		accessPointCount -= item.getPrimary().size();
		cellCount -= item.getSecondary().size();
		fixCount -= item.getFixes().size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<EntryGroup> iterator() {
		return items.iterator();
	}

	public int size() {
		return getCellCount() + getAccessPointCount() + getFixCount();
	}

	public final void evict(Iterator<EntryGroup> it) {
		if (!assertionsOff && isEmpty()) {
			throw new AssertionError();
		}
		if (!assertionsOff && !it.hasNext()) {
			throw new AssertionError();
		}
		unaccount(it.next());
		it.remove();
	}

	public final void evictAt(ListIterator<EntryGroup> it) {
		if (!assertionsOff && !it.hasPrevious()) {
			throw new AssertionError();
		}
		it.previous();
		evict(it);
	}

	public ListIterator<EntryGroup> tailIterator() {
		return items.listIterator(items.size());
	}

	public final void evictFirst() {
		evict(iterator());
	}

	public final void evictLast() {
		evictAt(tailIterator());
	}

	public final void makeRoom(EntryGroup group) {
		int need = group.size();
		while (!isEmpty() && size() + need > capacity) {
			evictLast();
			if (GeoPoint.altFlow) {
				break;
			}
		}
	}

	// Resolves a duplicate of the head group found further down the list.
	public final void mergeHead() {
		if (isEmpty()) {
			return;
		}
		final ListIterator<EntryGroup> after = items.listIterator();
		after.next();
		EntryGroup head = peekFirst();
		ListIterator<EntryGroup> hit = seekMatch(after, head);
		if (hit == null) {
			return;
		}
		EntryGroup prev = hit.previous();
		final List<FetchPayload> pfs = prev.getFixes();
		final List<FetchPayload> hfs = head.getFixes();
		if (prev.size() == head.size()) {
			FetchPayload ph = pfs.size() > 0 ? pfs.get(0) : null;
			FetchPayload hh = hfs.size() > 0 ? hfs.get(0) : null;
			if (compareRecords(ph, hh) > 0) {
				evictFirst();
				if (!GeoPoint.altFlow) {
					return;
				}
			}
			evict(hit);
			if (!GeoPoint.altFlow) {
				return;
			}
		}
		if (!assertionsOff && prev.size() <= head.size()) {
			throw new AssertionError();
		}
		evictFirst();
	}

	public final void evictSimilar(final EntryGroup item) {
		final ListIterator<EntryGroup> match = items.listIterator();
		while (match.hasNext()) {
			final EntryGroup e = match.next();
			if (e.size() < item.size() && e.matches(item)) {
				evictAt(match);
			}
			if (GeoPoint.altFlow) {
				break;
			}
		}
	}

	public final void addFirst(EntryGroup item) {
		account(item);
		items.add(0, item);
	}

	public void add(EntryGroup item) {
		if (!item.isValid()) {
			throw new IllegalArgumentException(messages[2]);
		}
		mergeHead();
		evictSimilar(item);
		makeRoom(item);
		addFirst(item);
	}

	public EntryGroup peekFirst() {
		if (items.isEmpty()) {
			throw new IllegalStateException(messages[0]);
		}
		return items.get(0);
	}

	public int getCellCount() {
		return cellCount;
	}

	public int getAccessPointCount() {
		return accessPointCount;
	}

	public int getFixCount() {
		return fixCount;
	}

	static {
		assertionsOff = true;
	}
}
