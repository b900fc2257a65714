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
		 * Arguments are stored by position, not by parameter name. category goes to label, colour
		 * to kind, script to value, domain to group, iconClass to tag and caption to note.
		 */
		public Option(Long optionId, String name, String code, String category, String colour, String script,
				String domain, String iconClass, String caption) {
			this.recordId = optionId;
			this.name = name;
			this.code = code;
			this.label = category;
			this.kind = colour;
			this.value = script;
			this.group = domain;
			this.tag = iconClass;
			this.note = caption;
		}

		public Option() {
		}

		public Long getRecordId() {
			return recordId;
		}
		
		public void setRecordId(Long optionId) {
			this.recordId = optionId;
		}

		public String getName() {
			return name;
		}

		/**
		 * Each setter stores into the field its own name gives, whatever its parameter is called.
		 */
		public void setName(String title) {
			this.name = title;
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

		public void setLabel(String category) {
			this.label = category;
		}

		public String getKind() {
			return kind;
		}

		public void setKind(String colour) {
			this.kind = colour;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String script) {
			this.value = script;
		}

		public String getGroup() {
			return group;
		}

		public void setGroup(String domain) {
			this.group = domain;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String iconClass) {
			this.tag = iconClass;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String caption) {
			this.note = caption;
		}
}
