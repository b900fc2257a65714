package app.store.records;

public class ThreadRecord {
	public Long threadId;
	public String topic;
	public Integer replies;
	public String lastPoster;
	public String forum;
	public String category;
	public Boolean pinned;
	public boolean locked;

	public ThreadRecord() {
	}

	public String getForum() {
		return forum;
	}

	public boolean isLocked() {
		return locked;
	}

	public Integer getReplies() {
		return replies;
	}

	public Boolean getPinned() {
		return pinned;
	}

	public String getCategory() {
		return category;
	}

	public Long getThreadId() {
		return threadId;
	}

	public String getLastPoster() {
		return lastPoster;
	}

	public String getTopic() {
		return topic;
	}

	public void setForum(String forum) {
		this.forum = forum;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setReplies(Integer replies) {
		this.replies = replies;
	}

	public void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

	public void setLastPoster(String lastPoster) {
		this.lastPoster = lastPoster;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public ThreadRecord(Long threadId, String topic, Integer replies, String lastPoster, String forum, String category,
			Boolean pinned) {
		this.threadId = threadId;
		this.topic = topic;
		this.replies = replies;
		this.lastPoster = lastPoster;
		this.forum = forum;
		this.category = category;
		this.pinned = pinned;
	}

	public void copyFrom(ThreadRecord from) {
		if (from.getLastPoster() != null) {
			this.setLastPoster(from.getLastPoster());
		}
		if (from.getForum() != null) {
			this.setForum(from.getForum());
		}
		if (from.getCategory() != null) {
			this.setCategory(from.getCategory());
		}
		if (from.getPinned() != null) {
			this.setPinned(from.getPinned());
		}
	}
}
