package app.cache.location;

import app.network.ByteRange;
import app.network.CellRecord;

import java.util.Comparator;
import java.util.Map;

public class ScoreMapper extends KeyComparator<Map.Entry<EntryGroup, FetchPayload>, ByteRange<Integer, Integer>> {
	/** The order of an entry group's cells: by cell. */
	public static final Comparator<CellRecord> COMPARATOR = new Comparator<CellRecord>() {
		@Override
		public int compare(CellRecord a, CellRecord b) {
			return a.compareTo(b);
		}
	};

	public ScoreMapper() {
	}

	@Override
	public ByteRange<Integer, Integer> key(Map.Entry<EntryGroup, FetchPayload> entry) {
		return ByteRange.of(entry.getValue().getCount(), entry.getValue().getDepth());
	}
}
