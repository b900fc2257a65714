/*
 * Holds one profile record: a numeric record id and ten text fields, among them url, path, alias
 * and region. Both constructors and all accessors only store and return values, with no checks or
 * defaults, so any field may be null.
 */
package app.entity;

public class Profile {

	public Long recordId;
	public String title;
	public String code;
	public String label;
	public String summary;
	public String detail;
	public String notes;
	public String url;
	public String path;
	public String alias;
	public String region;

	public Profile() {
	}

	/**
	 * Arguments go to the fields of the same name, in declaration order; recordId is the only
	 * non-text argument.
	 */
	public Profile(Long recordId, String title, String code, String label, String summary, String detail, String notes,
			String url, String path, String alias, String region) {

		this.recordId = recordId;
		this.title = title;
		this.code = code;
		this.label = label;
		this.summary = summary;
		this.detail = detail;
		this.notes = notes;
		this.url = url;
		this.path = path;
		this.alias = alias;
		this.region = region;
	}

	public Long getRecordId() {
		return this.recordId;
	}

	/**
	 * The parameter is named id, but it sets recordId.
	 */
	public void setRecordId(Long id) {
		this.recordId = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(final String detail) {
		this.detail = detail;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
