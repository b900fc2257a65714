package app.cache.location;

import java.util.LinkedList;

/**
 * A {@link LinkedList} whose indexed add clamps the index to the list size.
 */
public class BoundedList extends LinkedList<QueuedTask> {

	public BoundedList(TaskRunner executing) {
	}
	
	@Override
	public void add(int location, QueuedTask object) {
		super.add(Math.min(location, size()), object);
	}
}
