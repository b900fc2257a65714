/*
 * Predicate over map entries keyed by EntryGroup; it accepts an entry when its key's secondary
 * list shares at least one element, under Ordering.defaultOrder, with the secondary list of the
 * group given to the constructor.
 */
package app.cache.location;

import app.network.CellRecord;
import app.network.CollectionUtils;
import app.network.Ordering;
import app.network.Predicate;
import java.util.List;
import java.util.Map;

public class EntryFilter implements
        Predicate<Map.Entry<EntryGroup, FetchPayload>> {
    public final List<CellRecord> sortKeys;

    public EntryFilter(EntryGroup primary) {
        this.sortKeys = primary.getSecondary();
    }

    @Override
    public boolean test(Map.Entry<EntryGroup, FetchPayload> record) {
        /* Should have at least one common secondary entry. */

        return CollectionUtils.countCommon(sortKeys, record.getKey()
                .getSecondary(), Ordering.defaultOrder) > 0;
    }
}
