package app.cache.location;

public class Candidate implements Comparable<Candidate> {
	public final VersionSpec entry;
	public Session session;

	public Candidate(CellTable table, VersionSpec e) {
		entry = e;
		session = null;
	}

	@Override
	public int compareTo(Candidate other) {
		return VersionSpec.ORDERING.compare(entry, other.entry);
	}

	@Override
	public String toString() {
		return entry.toString();
	}
}
