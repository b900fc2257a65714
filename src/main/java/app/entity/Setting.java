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
	 * Arguments are stored by position, not by parameter name. category goes to code, note to tag,
	 * style to group, code to note, detail to category and contact to extra. The parameter called
	 * code therefore lands in note, and category lands in code.
	 */
	public Setting(String key, String value, String category, String label, String kind, String note, String style,
			String code, String detail, String contact) {
		this.key = key;
		this.value = value;
		this.code = category;
		this.label = label;
		this.kind = kind;
		this.tag = note;
		this.group = style;
		this.note = code;
		this.category = detail;
		this.extra = contact;
	}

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

	public void setKey(String optionName) {
		this.key = optionName;
	}

	public void setValue(String optionValue) {
		this.value = optionValue;
	}

	public void setCode(String category) {
		this.code = category;
	}

	public void setLabel(String description) {
		this.label = description;
	}

	public void setKind(String kindName) {
		this.kind = kindName;
	}

	public void setTag(String kindDescription) {
		this.tag = kindDescription;
	}

	public void setGroup(String tagName) {
		this.group = tagName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCategory(String option) {
		this.category = option;
	}

	public void setExtra(String isDefault) {
		this.extra = isDefault;
	}
}
