package app.entity;

/**
 * One stored default value (DEFAULT_VALUE row) of a layout item for a user.
 */
public class Note {

	public Long id;
	public String timestamp;
	public String body;
	public String author;
	public String source;

	public Note() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Note(Long id, String timestamp, String body, String author, String source) {
		this.id = id;
		this.timestamp = timestamp;
		this.body = body;
		this.author = author;
		this.source = source;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
