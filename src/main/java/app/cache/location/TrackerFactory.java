package app.cache.location;

/**
 * Receives each location fix; its answer says whether the updates go on.
 */
public interface TrackerFactory extends Component {
	
	RowFlags onFix(LocationFix base);
}
