/*
 * Plain mutable holder for a record id with a name and a value; its constructors and accessors
 * store and return values unchanged.
 */
package app.entity;

public class Link {

	public Long recordId;
	public String name;
	public String value;

	public Link(Long recordId, String name, String value) {
		this.recordId = recordId;
		this.name = name;
		this.value = value;
	}

	public Link() {
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getRecordId() {
		return this.recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
