package app.cache.location;

/**
 * Builds a result from a location fix.
 */
public interface TrackerFactory extends Component {
	
	RowFlags buildSolver(LocationFix base);
}
