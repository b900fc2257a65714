package app.cache.location;

import app.network.Pair;

import java.util.concurrent.Callable;

public class SolveTask implements Callable<Pair<ResultKind, FetchPayload>> {
	public final Solver solver;
	public final EntryGroup context;
	public final Options options;
	public final CellKey input;

	public SolveTask(Solver solverValue, CellKey inputValue, Options optionsValue, EntryGroup contextValue) {
		solver = solverValue;
		input = inputValue;
		options = optionsValue;
		context = contextValue;
	}

	@Override
	public Pair<ResultKind, FetchPayload> call() {
		return solver.solve(input, options, context);
	}
}
