/*
 * Holds seven values of one row, each readable through its public field or through the matching
 * getter and setter, which touch the same field with no checks or conversion.
 */
package app.entity;

/**
 * One item of a filter preset (FILTER_ITEM row).
 */
public class Photo {

	/**
	 * A boxed Long, so a row without an id keeps null here; the no-argument constructor leaves
	 * every field null.
	 */
	public Long id;
	public String name;
	/**
	 * Also a boxed Long that may be null; nothing here checks that it names an existing row.
	 */
	public Long parentId;
	public String path;
	public String remarks;
	public String mimeType;
	public String checksum;

	public Photo() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Photo(Long id, String name, Long parentId, String path, String remarks, String mimeType, String checksum) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.path = path;
		this.remarks = remarks;
		this.mimeType = mimeType;
		this.checksum = checksum;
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

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
