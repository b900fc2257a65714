package app.cache.location;

import app.network.Pair;

/**
 * Works out a position for the signals of an entry group (see SolveTask).
 */
public interface Solver {
	Pair<RequestKey, FetchPayload> solve(CellKey key, QueryOptions options, EntryGroup group);
}
