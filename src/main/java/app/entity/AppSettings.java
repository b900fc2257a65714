/*
 * Holds one layout row as public fields with plain accessors, and reads further options on demand
 * from the XML text in rawSettings. Every derived getter goes through readSetting, which parses
 * rawSettings again on each call and caches nothing, so a change made through setRawSettings shows
 * at the next call. Text options come back trimmed, or "" when unset. Boolean options are true
 * only when that trimmed text parses as "true".
 */
package app.entity;

import app.formula.Utils;

/**
 * One form layout (LAYOUT row). Further settings are read from the properties XML in rawSettings.
 */
public class AppSettings {

	public Long id;
	public String title;
	public String name;
	public String mode;
	public String units;
	public String timezone;
	public String projection;
	public boolean readOnly;
	public boolean active;
	public String locale;
	public String owner;
	public String region;
	public String version;
	/**
	 * The source of every derived option below; while it is null or "", all of them read as "" or
	 * false.
	 */
	public String rawSettings;
	public String description;

	/**
	 * Leaves rawSettings null, so every derived getter returns "" or false until it is set.
	 */
	public AppSettings() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public AppSettings(Long id, String title, String name, String mode, String units, String timezone, String projection, boolean readOnly, boolean active, String locale, String owner, String region, String version, String rawSettings, String description) {
		this.id = id;
		this.title = title;
		this.name = name;
		this.mode = mode;
		this.units = units;
		this.timezone = timezone;
		this.projection = projection;
		this.readOnly = readOnly;
		this.active = active;
		this.locale = locale;
		this.owner = owner;
		this.region = region;
		this.version = version;
		this.rawSettings = rawSettings;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getProjection() {
		return projection;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRawSettings() {
		return rawSettings;
	}

	public void setRawSettings(String rawSettings) {
		this.rawSettings = rawSettings;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * One value of the layout's properties XML (rawSettings), trimmed; "" when it is not set.
	 */
	private String readSetting(String tag) {
		// Returns before any parsing when there is no document, so the lookup below always gets a
		// non-empty string.
		if (rawSettings == null || rawSettings.equals("")) {
			return "";
		}
		// A null result from the lookup becomes "" below. Trimming lets a value such as " true "
		// still parse as true.
		String value = Utils.getXmlProperty(rawSettings, tag);
		return value == null ? "" : value.trim();
	}

	public boolean isEnableLimsSupport() {
		// Boolean.parseBoolean ignores case and accepts only "true", so "TRUE" gives true, while
		// "1", "yes" and an unset key all give false.
		return Boolean.parseBoolean(readSetting("enable_lims_support"));
	}

	public boolean isLimsEnabled() {
		// Reads the same key as isEnableLimsSupport, so the two always agree.
		return isEnableLimsSupport();
	}

	public String getEsriAuthenticationPortalUrl() {
		// Returned as trimmed text; nothing here checks its form.
		return readSetting("esri_authentication_portal_url");
	}

	public String getEsriCheckoutExtent() {
		return readSetting("esri_checkout_extent");
	}

	public String getEsriLayers() {
		return readSetting("esri_layers");
	}

	public String getAssignmentKeys() {
		return readSetting("assignment_keys");
	}

	public String getCustomMapUrl() {
		return readSetting("custom_map_url");
	}

	public String getSectionList() {
		return readSetting("section_list");
	}

	public String getStatusColors() {
		return readSetting("status_colors");
	}

	/**
	 * Returned as stored text; nothing here evaluates it.
	 */
	public String getStatusExpression() {
		return readSetting("status_expression");
	}

	public boolean isEsriMap() {
		return Boolean.parseBoolean(readSetting("esri_map"));
	}

	/**
	 * Like the other boolean options, an unset key or a malformed XML value simply reads as false.
	 */
	public boolean isMultiRow() {
		return Boolean.parseBoolean(readSetting("multi_row"));
	}

	public boolean isSaveOnNewInstance() {
		return Boolean.parseBoolean(readSetting("save_on_new_instance"));
	}

	public boolean isStrictValidation() {
		return Boolean.parseBoolean(readSetting("strict_validation"));
	}

	public boolean isWizardEntry() {
		return Boolean.parseBoolean(readSetting("wizard_entry"));
	}
}
