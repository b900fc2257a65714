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
	 * Arguments are stored by position. The 3rd goes to kind, the 4th to color, the 5th to tag,
	 * the 6th to summary (null becomes ""), the 7th to fileName, the 8th to path and the 9th to
	 * source. The iconKey field stays null and enabled stays false.
	 */
	public IconSetting(Long iconId, String title, String colour, String iconClass, String domain, String iconKey,
			String script, String resource, String content) {
		if (iconKey == null) {
			iconKey = "";
		}
		this.recordId = iconId;
		this.name = title;
		this.kind = colour;
		this.color = iconClass;
		this.tag = domain;
		this.summary = iconKey;
		this.fileName = script;
		this.path = resource;
		this.source = content;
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

	public void setRecordId(Long iconId) {
		this.recordId = iconId;
	}

	public void setName(String title) {
		this.name = title;
	}

	public void setKind(String colour) {
		this.kind = colour;
	}

	public void setColor(String iconClass) {
		this.color = iconClass;
	}

	public void setTag(String domain) {
		this.tag = domain;
	}

	public void setSummary(String iconKey) {
		// Null is stored as "", matching the constructor, so these two paths never leave summary
		// null.
		this.summary = iconKey == null ? "" : iconKey;
	}

	public void setFileName(String script) {
		this.fileName = script;
	}

	public void setPath(String resource) {
		this.path = resource;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String v) {
		this.source = v;
	}

	public String getIconKey() {
		return this.iconKey;
	}

	public void setIconKey(String v) {
		// This setter stores "" as null, so it never leaves an empty key. A null argument throws
		// NullPointerException.
		this.iconKey = v.equals("") ? null : v;
	}

	/**
	 * Read from source, since this class has no configuration field. "" is the unread marker, so
	 * an empty result is read again on the next call.
	 */
	public String getDomainIconMode() {
		if (domainIconMode.equals("")) {
			String config = this.getSource();
			if (config != null && !config.equals("")) {
				domainIconMode = Utils.getXmlProperty(config, "domain_icon_mode");
			}
		}
		return domainIconMode;
	}
}
