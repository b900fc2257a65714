/*
 * Holds one setting record made of ten text fields, with key first and no numeric record id. Every
 * constructor and accessor stores or returns a value unchanged, and since the fields are public,
 * they can also be set directly.
 */
package app.entity;

public class Setting {

	public String key;
	public String value;
	public String code;
	public String label;
	public String kind;
	public String tag;
	public String group;
	public String note;
	public String category;
	public String extra;

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Setting(String key, String value, String code, String label, String kind, String tag, String group,
			String note, String category, String extra) {
		this.key = key;
		this.value = value;
		this.code = code;
		this.label = label;
		this.kind = kind;
		this.tag = tag;
		this.group = group;
		this.note = note;
		this.category = category;
		this.extra = extra;
	}

	/**
	 * Leaves all ten fields null until setters or direct field writes fill them.
	 */
	public Setting() {
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return this.value;
	}

	public String getCode() {
		return this.code;
	}

	public String getLabel() {
		return label;
	}

	public String getKind() {
		return kind;
	}

	public String getTag() {
		return tag;
	}

	public String getGroup() {
		return group;
	}

	public String getNote() {
		return note;
	}

	public String getCategory() {
		return category;
	}

	public String getExtra() {
		return extra;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
