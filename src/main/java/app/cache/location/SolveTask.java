package app.cache.location;

import app.network.Pair;

import java.util.concurrent.Callable;

public class SolveTask implements Callable<Pair<RequestKey, FetchPayload>> {
	public final Solver solver;
	public final EntryGroup context;
	public final QueryOptions options;
	public final CellKey input;

	public SolveTask(Solver solverValue, CellKey inputValue, QueryOptions optionsValue, EntryGroup contextValue) {
		solver = solverValue;
		input = inputValue;
		options = optionsValue;
		context = contextValue;
	}

	@Override
	public Pair<RequestKey, FetchPayload> call() {
		return solver.solve(input, options, context);
	}
}
