package app.store.records;

public class MessageRecord {
	public Long messageId;
	public String subject;
	public Integer priority;
	public String sender;
	public String recipient;
	public Boolean read;
	public boolean starred;

	public MessageRecord() {
	}

	public boolean isStarred() {
		return starred;
	}

	public Integer getPriority() {
		return priority;
	}

	public Boolean getRead() {
		return read;
	}

	public Long getMessageId() {
		return messageId;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSender() {
		return sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public MessageRecord(Long messageId, String subject, Integer priority, String sender, String recipient,
			Boolean read) {
		this.messageId = messageId;
		this.subject = subject;
		this.priority = priority;
		this.sender = sender;
		this.recipient = recipient;
		this.read = read;
	}

	public void copyFrom(MessageRecord from) {
		if (from.getSender() != null) {
			this.setSender(from.getSender());
		}
		if (from.getRecipient() != null) {
			this.setRecipient(from.getRecipient());
		}
		if (from.getRead() != null) {
			this.setRead(from.getRead());
		}
	}
}
