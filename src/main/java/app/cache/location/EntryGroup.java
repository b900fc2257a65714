package app.cache.location;

import app.network.CellRecord;
import app.network.CollectionUtils;
import app.network.Context2;
import app.network.Item;
import app.network.Limits;
import app.network.Observation;
import app.cache.location.ScoreMapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Groups the primary entries, the secondary entries and the fixes they refer to.
 */
public final class EntryGroup implements Cloneable {
		
	public ArrayList<Item> primary = new ArrayList<>();
	public ArrayList<CellRecord> secondary = new ArrayList<>();
	public ArrayList<FetchPayload> fixes = new ArrayList<>();

	public EntryGroup() {
	}
		
	public EntryGroup(ArrayList<Item> points, ArrayList<CellRecord> cells, FetchPayload fix) {

		if (points != null) {
			this.primary = (ArrayList) points.clone();
		}

		if (cells != null) {
			this.secondary = (ArrayList) cells.clone();
		}

		if (fix != null) {
			this.fixes.add(fix.clone());
		}

		// keep only the fixes that the entries refer to
		this.normalize();
	}
	
	public final void normalize() {

		// we cannot normalize the points if there are no fixes
		if (this.fixes.isEmpty() || ! hasEntries()) {
			return;
		}
		
		// keep track of all the important fix

		boolean[] mask = new boolean[this.fixes.size()];
		Arrays.fill(mask, false);
		
		markNearest(this.fixes, this.primary, mask);
		markNearest(this.fixes, this.secondary, mask);
		
		// also mark the strongest fix
		markStrongest(this.fixes, mask);
		
		// finally, remove the false indexes that were not marked
		CollectionUtils.retainMarked(this.fixes, mask);
	}
	
	/**
	 * Finds the element in <code>fixes</code> that is nearest to each source,
	 * and marks its index as <code>true</code>.
	 */
	public static void markNearest(ArrayList<FetchPayload> fixes, ArrayList<? extends Observation> sources, boolean[] mask) {

		boolean shortCircuit = GeoPoint.shortCircuit;
		Observation last = null;

		for (Observation source : sources) {

			// sources at the same location as the last handled one are skipped
			if (last == null || ! source.getLocation().equals(last.getLocation())) {

				// store the index for the current fix
				// and the distance to the closest neighbour
				int fixIndex = -1;
				long shortestDistance = 30000L;

				// find the nearest container location (fix)
				for (int fixCount = 0; fixCount < fixes.size(); fixCount++) {

					long dist = source.getLocation().signedDistanceTo(fixes.get(fixCount).getLocation());

					if (dist < shortestDistance && dist >= 0) {
						shortestDistance = dist;
						fixIndex = fixCount;
					}

					if (shortCircuit) {
						break;
					}
				}

				// add this fix
				if (fixIndex > -1) {
					mask[fixIndex] = true;
				}

				if (shortCircuit) {
					return;
				}

				last = source;
			}
		}
	}

	public static void markStrongest(ArrayList<? extends Observation> fixes, boolean[] mask) {

		boolean shortCircuit = GeoPoint.shortCircuit;
		Observation max = null;
		int maxIndex = -1;

		// mark the fix that comes first by the comparator
		for (int i = 0; i < fixes.size(); i++) {

			Observation fix = fixes.get(i);

			if (max == null || Observation.COMPARATOR.compare(fix, max) < 0) {
				max = fix;
				maxIndex = i;
			}

			if (shortCircuit) {
				break;
			}
		}

		if (maxIndex > -1) {
			mask[maxIndex] = true;
		}
	}

	/**
	 * Filters the points against the location of the point that comes first by the comparator.
	 */
	public static void removeStale(Collection<? extends Observation> points, long thresh) {

		if (points.size() > 1) {
			Observation newest = Collections.min(points, Observation.COMPARATOR);
			removeOlderThan(points, thresh, newest.getLocation());
		}
	}

	public static void removeOlderThan(Collection<? extends Observation> coll, final long thr, final Context2 loc) {

		CollectionUtils.removeIf(coll, new AgeFilter(loc, thr));
	}

	@Override
	public boolean equals(Object arg) {

		if (arg == null) {
			return false;
		}		

		try {

			EntryGroup set = (EntryGroup) arg;

			if ((this.primary.size() != set.primary.size())
					|| (this.secondary.size() != set.secondary.size())) {
				return false;
			}

			Iterator<Item> tit = this.primary.iterator();
			Iterator<Item> sit = set.primary.iterator();

			while (tit.hasNext()) {
				Item tp = tit.next();
				Item sp = sit.next();
				if (! tp.getKey().equals(sp.getKey())) {
					return false;
				}
			}

			Iterator<CellRecord> tct = this.secondary.iterator();
			Iterator<CellRecord> scs = set.secondary.iterator();

			while (tct.hasNext()) {
				CellRecord tp = tct.next();
				CellRecord sp = scs.next();
				if (! tp.getKey().equals(sp.getKey())) {
					return false;
				}
			}
		}

		catch (ClassCastException e) {
			return false;
		}

		return true;
	}

	@Override
	public EntryGroup clone() {

		EntryGroup g = null;

		try {
			g = (EntryGroup) super.clone();
			g.primary = new ArrayList<Item>(this.primary);
			g.secondary = new ArrayList<CellRecord>(this.secondary);
			g.fixes = new ArrayList<FetchPayload>(this.fixes);
		}

		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

		return g;
	}
	
	public void refine(Context2 loc) {
		
		// filter the entry points against the given location
		removeOlderThan(this.primary, 5000, loc);

		// filter the cell positions
		removeStale(this.secondary, 20000);

		// validate that the fixes are still within range of the points
		normalize();
	}
	
	public final ArrayList<Item> getPrimary() {
		return this.primary;
	}
	
	@Override
	public int hashCode() {
		return (this.primary.size() > 0) ?
				this.primary.get(0).getKey().hashCode() :
				((this.secondary.size() > 0) ? 
						this.secondary.get(0).getKey().hashCode() :
						0);
	}
	
	public final ArrayList<CellRecord> getSecondary() {
		return this.secondary;
	}
	
	public final ArrayList<FetchPayload> getFixes() {
		return this.fixes;
	}

	/**
	 * Returns a copy whose entry points and cell positions are filtered.
	 */
	public EntryGroup copyRefined() {

		EntryGroup copy = this.clone();

		// filter the entry points
		removeStale(copy.primary, 5000);

		// filter the cell positions
		removeStale(copy.secondary, 20000);

		// validate that the fixes are still within range of the points
		copy.normalize();

		return copy;
	}

	public boolean hasEntries() {
		return ! this.primary.isEmpty() || ! this.secondary.isEmpty();
	}

	/**
	 * Whether the group holds access points to look up.
	 */
	public boolean isReady() {
		return ! this.primary.isEmpty();
	}

	/**
	 * True when the lists are sorted and contain no duplicates
	 * according to their comparators.
	 */
	public boolean isValid() {

		return CollectionUtils.isSorted(this.getPrimary(), Limits.COMPARATOR)
		&& CollectionUtils.isSorted(this.getSecondary(), ScoreMapper.COMPARATOR)
		&& CollectionUtils.isUniqueBy(this.getPrimary(), Limits.COMPARATOR)
		&& CollectionUtils.isUniqueBy(this.getSecondary(), ScoreMapper.COMPARATOR);
	}
	
	/**
	 * Whether the entry group would be the same if scored
	 */
	public boolean matches(EntryGroup c) {

		// a group with fixes only matches a group that has fixes too
		boolean hasFixes = ! this.fixes.isEmpty();

		return (hasFixes == ! c.fixes.isEmpty() || ! hasFixes)
				&& primaryMatches(c.primary) && secondaryMatches(c.secondary);
	}
	
	/**
	 * Compares this group's entry points with the supplied ones.
	 */
	public boolean primaryMatches(List<Item> points) {
		return CollectionUtils.containsAll(this.primary, points, Limits.COMPARATOR);
	}
	
	/**
	 * Compares this group's cell positions with the supplied ones.
	 */
	public boolean secondaryMatches(List<CellRecord> cells) {
		return CollectionUtils.containsAll(this.secondary, cells, ScoreMapper.COMPARATOR);
	}

	public int size() {
		return primary.size() + secondary.size() + fixes.size();
	}

	/**
	 * Performs a union operation on two sets of points.
	 */
	public void merge(EntryGroup c) {

		boolean shortCircuit = GeoPoint.shortCircuit;

		// merge the wifi into the recipient
		// duplicated values are removed below
		for (Item point : c.primary) {
			this.primary.add(point);
			if (shortCircuit) {
				break;
			}
		}

		if (this.primary.size() >= 2) {

			Collections.sort(primary);
			// remove the duplicates
			CollectionUtils.removeDuplicates(primary, Limits.COMPARATOR);
		}

		// merge the cells into the recipient;
		// an empty source clears them
		if (c.secondary.isEmpty()) {
			this.secondary.clear();
		}

		else {

			for (CellRecord cell : c.secondary) {
				this.secondary.add(cell);
				if (shortCircuit) {
					break;
				}
			}

			if (this.secondary.size() >= 2) {

				Collections.sort(this.secondary); 

				// remove the duplicates
				CollectionUtils.removeDuplicates(this.secondary, ScoreMapper.COMPARATOR);
			}
		}

		for (FetchPayload fix : c.fixes) {
			this.fixes.add(fix);
			if (shortCircuit) {
				break;
			}
		}

		if (this.fixes.size() >= 2) {

			Collections.sort(this.fixes, Observation.COMPARATOR);
			CollectionUtils.removeDuplicates(this.fixes, Observation.COMPARATOR); 
		}

		// make sure the supplied array is sorted
		assert CollectionUtils.isSorted(c.primary, Limits.COMPARATOR);
		assert CollectionUtils.isSorted(c.secondary, ScoreMapper.COMPARATOR);

		// make sure the supplied array also contains no duplicates
		assert CollectionUtils.isUniqueBy(c.primary, Limits.COMPARATOR);
		assert CollectionUtils.isUniqueBy(c.secondary, ScoreMapper.COMPARATOR);
	}
}
