/*
 * Holds one icon setting record: an id, name, kind, color, tag, summary, a file name and path, an
 * enabled flag, an optional iconKey, and a source text that getDomainIconMode parses as XML.
 * summary is normalized so that null is stored as "", and setIconKey stores "" as null; the other
 * setters store values unchanged.
 */
package app.entity;

import app.formula.Utils;

public class IconSetting {

	public Long recordId;
	public String name;
	public String kind;
	public String color;
	public String tag;
	public String summary = "";
	public String fileName;
	public String path;
	public boolean enabled = false;
	public String domainIconMode = "";
	public String iconKey = null;
	public String source;

	/**
	 * Arguments go to the fields of the same name, in column order; a null summary becomes "".
	 * The iconKey field stays null and enabled stays false.
	 */
	public IconSetting(Long recordId, String name, String kind, String color, String tag, String summary,
			String fileName, String path, String source) {
		// Turns null into "" before storing it, matching setSummary, so getSummary never returns
		// null after construction.
		if (summary == null) {
			summary = "";
		}
		this.recordId = recordId;
		this.name = name;
		this.kind = kind;
		this.color = color;
		this.tag = tag;
		this.summary = summary;
		this.fileName = fileName;
		this.path = path;
		this.source = source;
	}

	public IconSetting() {
	}

	public Long getRecordId() {
		return recordId;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public String getColor() {
		return color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTag() {
		return this.tag;
	}

	public String getSummary() {
		return summary;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setSummary(String summary) {
		this.summary = summary == null ? "" : summary;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getIconKey() {
		return this.iconKey;
	}

	public void setIconKey(String iconKey) {
		// An empty key is stored as null, so getIconKey returns either null or non-empty text. A
		// null argument throws NullPointerException from equals.
		this.iconKey = iconKey.equals("") ? null : iconKey;
	}

	public String getDomainIconMode() {
		// Reads domain_icon_mode from source, not from a configuration field. "" marks the value
		// as unread, so a missing or empty property is parsed again on each call.
		if (domainIconMode.equals("")) {
			String config = this.getSource();
			if (config != null && !config.equals("")) {
				domainIconMode = Utils.getXmlProperty(config, "domain_icon_mode");
			}
		}
		return domainIconMode;
	}
}
