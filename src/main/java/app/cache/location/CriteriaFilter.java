/*
 * Accepts map entries whose EntryGroup key matches the held criteria on both its primary and its
 * secondary part; the entry's Boolean value plays no part in the decision.
 */
package app.cache.location;

import app.network.Filter;

import java.util.Map;

public class CriteriaFilter implements Filter<Map.Entry<EntryGroup, Boolean>> {
	public final EntryGroup criteria;
	
	public CriteriaFilter(EntryGroup criteria) {
		this.criteria = criteria;
	}
	
	public CriteriaFilter(EntryGroup criteria, FilterAccess access) {
		this(criteria);
	}
	
	@Override
	public boolean accept(Map.Entry<EntryGroup, Boolean> entry) {
		return criteria.primaryMatches(entry.getKey().getPrimary())
			&& criteria.secondaryMatches(entry.getKey().getSecondary());
	}
}
