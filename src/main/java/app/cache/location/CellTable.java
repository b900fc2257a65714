package app.cache.location;

import app.network.Item;
import app.network.Logger;
import app.network.MacAddress;
import com.fenbetia.wps._sdkc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The offline archives of access point positions that a key may read, asked in rank order: each
 * access point takes its position from the first archive that knows it.
 */
public final class CellTable {
	/** Control-flow flag read by LocationManager2; stays false. */
	public static boolean strict;

	public final Logger log = Logger.getLogger(CellTable.class);
	public final CellKey key;
	public final ArrayList<Candidate> candidates = new ArrayList<Candidate>();

	public CellTable(CellKey key) {
		this.key = key;
	}

	public void add(int rank, String path) {
		candidates.add(new Candidate(this, new VersionSpec(rank, path)));
		Collections.sort(candidates);
	}

	/**
	 * Adds to {@code found} the positions of the items' access points, sorted by MAC address, and
	 * to {@code sessions} the archives that knew any. An archive not yet open is opened only when
	 * {@code open} is true; one that fails to open or to read is passed over.
	 */
	public void query(List<Item> items, List<Signature> found, List<Session> sessions, boolean open) {
		Set<MacAddress> located = new HashSet<MacAddress>();
		for (Candidate candidate : candidates) {
			if (candidate.session == null) {
				candidate.session = new Session(key.toString(), candidate.entry.path);
			}
			Session session = candidate.session;
			if (!session.isOpen()) {
				if (!open) {
					continue;
				}
				try {
					session.open();
				}
				catch (IOException e) {
					log.debugThrowable(candidate.toString(), e);
					continue;
				}
			}
			boolean answered = false;
			try {
				for (Item item : items) {
					if (located.contains(item.getKey())) {
						continue;
					}
					Signature signature = session.lookup(item.getKey());
					if (signature != null) {
						found.add(signature);
						located.add(item.getKey());
						answered = true;
					}
				}
			}
			catch (_sdkc e) {
				log.debugThrowable(candidate.toString(), e);
			}
			if (answered) {
				sessions.add(session);
			}
		}
		Collections.sort(found);
	}
}
