package app.cache.location;

import app.network.ByteRange;

import java.util.Map;

public class ScoreMapper extends KeyComparator<Map.Entry<EntryGroup, FetchPayload>, ByteRange<Integer, Integer>> {
	public ScoreMapper() {
		super(null);
	}

	@Override
	public ByteRange<Integer, Integer> toPair(Map.Entry<EntryGroup, FetchPayload> entry) {
		return ByteRange.of(entry.getValue().getCount(), entry.getValue().getDepth());
	}
}
