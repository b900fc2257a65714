package app.store.records;

public class TicketRecord {
	public Long ticketId;
	public String subject;
	public Integer severity;
	public String assignee;
	public String resolution;
	public String component;
	public Boolean closed;
	public boolean reopened;

	public TicketRecord() {
	}

	public boolean isReopened() {
		return reopened;
	}

	public Integer getSeverity() {
		return severity;
	}

	public Boolean getClosed() {
		return closed;
	}

	public Long getTicketId() {
		return ticketId;
	}

	public String getAssignee() {
		return assignee;
	}

	public String getComponent() {
		return component;
	}

	public String getResolution() {
		return resolution;
	}

	public String getSubject() {
		return subject;
	}

	public void setReopened(boolean reopened) {
		this.reopened = reopened;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	public void setClosed(Boolean closed) {
		this.closed = closed;
	}

	public void setTicketId(Long ticketId) {
		this.ticketId = ticketId;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public TicketRecord(Long ticketId, String subject, Integer severity, String assignee, String resolution,
			String component, Boolean closed) {
		this.ticketId = ticketId;
		this.subject = subject;
		this.severity = severity;
		this.assignee = assignee;
		this.resolution = resolution;
		this.component = component;
		this.closed = closed;
	}

	public void copyFrom(TicketRecord from) {
		if (from.getAssignee() != null) {
			this.setAssignee(from.getAssignee());
		}
		if (from.getResolution() != null) {
			this.setResolution(from.getResolution());
		}
		if (from.getComponent() != null) {
			this.setComponent(from.getComponent());
		}
		if (from.getClosed() != null) {
			this.setClosed(from.getClosed());
		}
	}
}
