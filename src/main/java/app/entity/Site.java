/*
 * Carries the eight values of one row as public fields, plus getters and setters over those same
 * fields; nothing is validated or converted.
 */
package app.entity;

/**
 * One application (APPLICATION row) the user may work in.
 */
public class Site {

	public Long id;
	public String name;
	/**
	 * The coordinates are kept as text: nothing here parses or range-checks them, so any string,
	 * or null, is stored as given.
	 */
	public String latitude;
	public String longitude;
	public String notes;
	public String code;
	public String description;
	public String status;

	/**
	 * Leaves every field null, including the boxed id, for callers that fill it through the
	 * setters.
	 */
	public Site() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Site(Long id, String name, String latitude, String longitude, String notes, String code, String description, String status) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.notes = notes;
		this.code = code;
		this.description = description;
		this.status = status;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
