package app.store.records;

public class ChannelRecord {
	public Long channelId;
	public String name;
	public Integer capacity;
	public String topic;
	public Boolean muted;
	public boolean publicChannel;

	public ChannelRecord() {
	}

	public boolean isPublic() {
		return publicChannel;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public Boolean getMuted() {
		return muted;
	}

	public Long getChannelId() {
		return channelId;
	}

	public String getTopic() {
		return topic;
	}

	public String getName() {
		return name;
	}

	public void setPublic(boolean publicChannel) {
		this.publicChannel = publicChannel;
	}

	public void setCapacity(Integer capacity) {
		this.capacity = capacity;
	}

	public void setMuted(Boolean muted) {
		this.muted = muted;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ChannelRecord(Long channelId, String name, Integer capacity, String topic, Boolean muted) {
		this.channelId = channelId;
		this.name = name;
		this.capacity = capacity;
		this.topic = topic;
		this.muted = muted;
	}

	public void copyFrom(ChannelRecord from) {
		if (from.getTopic() != null) {
			this.setTopic(from.getTopic());
		}
		if (from.getMuted() != null) {
			this.setMuted(from.getMuted());
		}
	}
}
