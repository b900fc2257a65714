/*
 * Serializable holder for a reference record: a record id plus name, value, kind and extra text.
 * Its constructors and accessors store and return these unchanged.
 */
package app.entity;

import java.io.Serializable;

public class Reference implements Serializable {

	public Long recordId;
	public String name;
	public String value;
	public String kind;
	public String extra;

	/**
	 * Arguments are stored in order as recordId, name, value, kind and extra.
	 */
	public Reference(Long id, String name, String value, String kind, String extra) {
		this.recordId = id;
		this.name = name;
		this.value = value;
		this.kind = kind;
		this.extra = extra;
	}

	public Reference() {
	}

	public Long getRecordId() {
		return this.recordId;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public String getExtra() {
		return extra;
	}

	/**
	 * The parameter is named id, but it sets recordId, in the same way as the constructor's first
	 * argument.
	 */
	public void setRecordId(Long id) {
		this.recordId = id;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
