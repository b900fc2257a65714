package app.store.records;

public class EventRecord {
	public Long eventId;
	public String title;
	public Integer attendees;
	public String location;
	public String organizer;
	public String timezone;
	public String category;
	public String description;
	public Boolean cancelled;
	public boolean recurring;

	public EventRecord() {
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public Integer getAttendees() {
		return attendees;
	}

	public Boolean getCancelled() {
		return cancelled;
	}

	public Long getEventId() {
		return eventId;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getLocation() {
		return location;
	}

	public String getOrganizer() {
		return organizer;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	public void setAttendees(Integer attendees) {
		this.attendees = attendees;
	}

	public void setCancelled(Boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public EventRecord(Long eventId, String title, Integer attendees, String location, String organizer,
			String timezone, String category, String description, Boolean cancelled) {
		this.eventId = eventId;
		this.title = title;
		this.attendees = attendees;
		this.location = location;
		this.organizer = organizer;
		this.timezone = timezone;
		this.category = category;
		this.description = description;
		this.cancelled = cancelled;
	}

	public void copyFrom(EventRecord from) {
		if (from.getLocation() != null) {
			this.setLocation(from.getLocation());
		}
		if (from.getOrganizer() != null) {
			this.setOrganizer(from.getOrganizer());
		}
		if (from.getTimezone() != null) {
			this.setTimezone(from.getTimezone());
		}
		if (from.getCategory() != null) {
			this.setCategory(from.getCategory());
		}
		if (from.getDescription() != null) {
			this.setDescription(from.getDescription());
		}
		if (from.getCancelled() != null) {
			this.setCancelled(from.getCancelled());
		}
	}
}
