/*
 * Holds one option record: a numeric record id and eight text fields, namely name, code, label,
 * kind, value, group, tag and note. The accessors store and return values with no checks. Because
 * the fields are public, code may also read or write them directly.
 */
package app.entity;

public class Option {
		public Long recordId;
		public String name;
		public String code;
		public String label;
		public String kind;
		public String value;
		public String group;
		public String tag;
		public String note;

		/**
		 * Arguments go to the fields of the same name, in column order.
		 */
		public Option(Long recordId, String name, String code, String label, String kind, String value,
				String group, String tag, String note) {
			this.recordId = recordId;
			this.name = name;
			this.code = code;
			this.label = label;
			this.kind = kind;
			this.value = value;
			this.group = group;
			this.tag = tag;
			this.note = note;
		}

		/**
		 * Leaves every field null, for callers that fill the record through setters or direct
		 * field writes.
		 */
		public Option() {
		}

		public Long getRecordId() {
			return recordId;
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

		public String getKind() {
			return kind;
		}

		public void setKind(String kind) {
			this.kind = kind;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}
}
