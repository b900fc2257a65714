package app.store.records;

public class NoteRecord {
	public Long noteId;
	public String text;
	public Integer priority;
	public String title;
	public Boolean pinned;
	public boolean archived;

	public NoteRecord() {
	}

	public boolean isArchived() {
		return archived;
	}

	public Integer getPriority() {
		return priority;
	}

	public Boolean getPinned() {
		return pinned;
	}

	public String getText() {
		return text;
	}

	public Long getNoteId() {
		return noteId;
	}

	public String getTitle() {
		return title;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setNoteId(Long noteId) {
		this.noteId = noteId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public NoteRecord(Long noteId, String text, Integer priority, String title, Boolean pinned) {
		this.noteId = noteId;
		this.text = text;
		this.priority = priority;
		this.title = title;
		this.pinned = pinned;
	}

	public void copyFrom(NoteRecord from) {
		if (from.getTitle() != null) {
			this.setTitle(from.getTitle());
		}
		if (from.getPinned() != null) {
			this.setPinned(from.getPinned());
		}
	}
}
