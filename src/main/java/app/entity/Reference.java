package app.entity;

import java.io.Serializable;

/**
 * Holds only Long and String fields, so default Java serialization covers the whole object.
 */
public class Reference implements Serializable {

	public Long recordId;
	public String name;
	public String value;
	public String kind;
	public String extra;

	/**
	 * Arguments are stored in order as recordId, name, value, kind and extra, whatever the
	 * parameters are called.
	 */
	public Reference(Long id, String span, String cellA, String cellB, String cellC) {
		this.recordId = id;
		this.name = span;
		this.value = cellA;
		this.kind = cellB;
		this.extra = cellC;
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

	public void setRecordId(Long id) {
		this.recordId = id;
	}

	public void setValue(String locationUuid) {
		this.value = locationUuid;
	}

	public void setName(final String token) {
		this.name = token;
	}

	public void setKind(String centreId) {
		this.kind = centreId;
	}

	public void setExtra(String hostCounty) {
		this.extra = hostCounty;
	}
}
