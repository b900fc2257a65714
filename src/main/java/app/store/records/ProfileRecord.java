package app.store.records;

public class ProfileRecord {
	public Long recordId;
	public String title;
	public Integer rank;
	public String summary;
	public Boolean flagged;
	public boolean active;

	public ProfileRecord() {
	}

	public String getTitle() {
		return title;
	}

	public boolean isActive() {
		return active;
	}

	public Integer getRank() {
		return rank;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	public Long getRecordId() {
		return recordId;
	}

	public String getSummary() {
		return summary;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public ProfileRecord(Long recordId, String title, Integer rank, String summary, Boolean flagged) {
		this.recordId = recordId;
		this.title = title;
		this.rank = rank;
		this.summary = summary;
		this.flagged = flagged;
	}

	public void copyFrom(ProfileRecord from) {
		if (from.getSummary() != null) {
			this.setSummary(from.getSummary());
		}
		if (from.getFlagged() != null) {
			this.setFlagged(from.getFlagged());
		}
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
