package app.cache.location;

import java.util.Comparator;

/**
 * One archive of a CellTable: its rank (lower is asked first) and file path.
 */
public final class VersionSpec {
	public static final Comparator<VersionSpec> ORDERING = new Comparator<VersionSpec>() {
		@Override
		public int compare(VersionSpec a, VersionSpec b) {
			return a.rank < b.rank ? -1 : (a.rank > b.rank ? 1 : 0);
		}
	};

	public final int rank;
	public final String path;

	public VersionSpec(int rank, String path) {
		this.rank = rank;
		this.path = path;
	}

	@Override
	public String toString() {
		return rank + ":" + path;
	}
}
