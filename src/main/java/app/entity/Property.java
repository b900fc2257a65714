/*
 * Holds one property record: a numeric record id, twelve text fields including parentId, and a
 * numeric ordinal. Besides the all-fields constructor, a copy constructor builds a new instance
 * from an existing one. Otherwise the class only stores and returns values, with no checks or
 * defaults.
 */
package app.entity;

public class Property {

	public Long recordId;
	public String title;
	public String code;
	public String category;
	public String subtitle;
	public String caption;
	public String group;
	/**
	 * Stored as a String even though recordId is a Long, so code comparing a parent with a record
	 * id must convert one side first.
	 */
	public String parentId;
	public String status;
	public String owner;
	public String scope;
	public Long ordinal;
	public String note;
	public String detail;

	public Property() {
	}

	/**
	 * Arguments go to the fields of the same name, in declaration order; ordinal, the twelfth
	 * argument, is the only Long besides recordId.
	 */
	public Property(Long recordId, String title, String code, String category, String subtitle, String caption,
			String group, String parentId, String status, String owner, String scope, Long ordinal, String note,
			String detail) {

		this.recordId = recordId;
		this.title = title;
		this.code = code;
		this.category = category;
		this.subtitle = subtitle;
		this.caption = caption;
		this.group = group;
		this.parentId = parentId;
		this.status = status;
		this.owner = owner;
		this.scope = scope;
		this.ordinal = ordinal;
		this.note = note;
		this.detail = detail;
	}

	/**
	 * Copies all 14 fields through the matching getters and setters. The values are shared rather
	 * than duplicated, and the two objects still stay independent because String and Long cannot
	 * be changed. A null prop throws NullPointerException at the first getter.
	 */
	public Property(Property prop) {
		setRecordId(prop.getRecordId());
		setTitle(prop.getTitle());
		setCode(prop.getCode());
		setCategory(prop.getCategory());
		setSubtitle(prop.getSubtitle());
		setCaption(prop.getCaption());
		setGroup(prop.getGroup());
		setParentId(prop.getParentId());
		setStatus(prop.getStatus());
		setOwner(prop.getOwner());
		setScope(prop.getScope());
		setOrdinal(prop.getOrdinal());
		setNote(prop.getNote());
		setDetail(prop.getDetail());
	}

	public Long getRecordId() {
		return recordId;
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public Long getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(Long ordinal) {
		this.ordinal = ordinal;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
