/*
 * Describes one attribute of a form or record type: 24 plain stored fields, filled by the
 * constructors or setters, plus options that are parsed on demand from the XML text held in
 * configuration. Each lazy getter reads one property with Utils.getXmlProperty the first time it
 * is asked and keeps the result in its own field, so later calls skip parsing. Two markers mean
 * "not yet read". Fields that start at null cache any result, including "". Fields that start at
 * "" are parsed again on every call until a non-empty value is found. A value already cached is
 * not refreshed if configuration changes later.
 */
package app.entity;

import app.formula.Utils;

import java.math.BigDecimal;

public class AttributeDefinition {

	public Long sortOrder;
	public String name;
	public String defaultValue;
	public String dataType;
	public String label;
	public String type;
	public String group;
	public String parentKey;
	public String description;
	/**
	 * XML text that the lazy getters parse. Every one of them except getParentItems skips parsing
	 * and falls back to a default when this is null or "".
	 */
	public String configuration;
	public String tooltip;
	public String caption;
	public String placeholder;
	public String helpText;
	public String key;
	public String nameAlias;
	public String subtitle;
	public String footer;
	public String hint;
	public String prompt;
	public Long pageIndex;
	public String iconName;
	public String styleClass;
	/**
	 * uniqueValueInd; its column IS_UNIQUE_VALUE is NOT NULL, so an item that does not set it
	 * stores "false".
	 */
	public String extraInfo = "false";

	// Values below are read lazily from the configuration XML
	public String parentLocationId = "";
	/**
	 * The fields from parentLocationId to here down to multipleAttachments, and minValue and
	 * maxValue, start at "", which their getters treat as "not yet read".
	 */
	public String parentLocationRadius = "";
	public String collectionMethod = "";
	public String alignment = "";
	public String domainAttribute = "";
	public String parentDomainAttribute = "";
	/**
	 * editCondition through enabledConditionSql, format and the Boolean fields below start at
	 * null. Once their getter has run, they hold a value even when configuration is empty, so they
	 * are not parsed again.
	 */
	public String editCondition = null;
	public String requiredCondition = null;
	public String enabledCondition = null;
	public String validationCondition = null;
	public String validationMessage = "";
	public String multipleAttachments = "";
	public String showScan = null;
	/**
	 * Written only by loadSetValueFromParent, which never reads it back; it holds the last result
	 * that method parsed.
	 */
	public boolean setValueFromParent = false;
	public String lookupListSql = null;
	public String enabledConditionSql = null;
	public String format = null;

	/**
	 * Kept as text; getMinValue and getMaxValue build a new BigDecimal from them on every call. A
	 * configured value that is not a number makes those getters throw NumberFormatException.
	 */
	public String minValue = "";
	public String maxValue = "";
	public String parentItems = null;
	/**
	 * Unlike the other Boolean fields, it has no explicit initial value, but as an object field it
	 * still starts at null. isLinkToParent treats null as not yet read.
	 */
	public Boolean linkToParent;
	public Boolean wizardEntrySkip = null;
	public Boolean wizardEntrySkipIfOne = null;
	public Boolean addIdToDisplayValue = null;

	public AttributeDefinition() {
	}

	/**
	 * Sets only the 24 stored fields; the lazily parsed fields keep their initial markers. A null
	 * extraInfo argument replaces the default "false", and getUnique then reports "".
	 */
	public AttributeDefinition(Long sortOrder, String name, String defaultValue, String dataType, String label,
			String type, String group, String parentKey, String description, String configuration,
			String tooltip, String caption, String placeholder, String helpText, String key, String nameAlias,
			String subtitle, String footer, String hint, String prompt, Long pageIndex, String iconName,
			String styleClass, String extraInfo) {
		this.sortOrder = sortOrder;
		this.name = name;
		this.defaultValue = defaultValue;
		this.dataType = dataType;
		this.label = label;
		this.type = type;
		this.group = group;
		this.parentKey = parentKey;
		this.description = description;
		this.configuration = configuration;
		this.tooltip = tooltip;
		this.caption = caption;
		this.placeholder = placeholder;
		this.helpText = helpText;
		this.key = key;
		this.nameAlias = nameAlias;
		this.subtitle = subtitle;
		this.footer = footer;
		this.hint = hint;
		this.prompt = prompt;
		this.pageIndex = pageIndex;
		this.iconName = iconName;
		this.styleClass = styleClass;
		this.extraInfo = extraInfo;

	}

	/**
	 * Copies the 24 stored fields through the matching getters and setters. Cached values parsed
	 * from configuration, and setValueFromParent, are not carried over, so the copy parses its own
	 * configuration the first time each getter is used.
	 */
	public AttributeDefinition(AttributeDefinition attribute) {
		setSortOrder(attribute.getSortOrder());
		setName(attribute.getName());
		setDefaultValue(attribute.getDefaultValue());
		setDataType(attribute.getDataType());
		setLabel(attribute.getLabel());
		setType(attribute.getType());
		setGroup(attribute.getGroup());
		setParentKey(attribute.getParentKey());
		setDescription(attribute.getDescription());
		setConfiguration(attribute.getConfiguration());
		setTooltip(attribute.getTooltip());
		setCaption(attribute.getCaption());
		setPlaceholder(attribute.getPlaceholder());
		setHelpText(attribute.getHelpText());
		setKey(attribute.getKey());
		setNameAlias(attribute.getNameAlias());
		setSubtitle(attribute.getSubtitle());
		setFooter(attribute.getFooter());
		setPrompt(attribute.getPrompt());
		setHint(attribute.getHint());
		setPageIndex(attribute.getPageIndex());
		setIconName(attribute.getIconName());
		setStyleClass(attribute.getStyleClass());
		setExtraInfo(attribute.getExtraInfo());
	}

	public Long getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(Long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDataType() {
		return this.dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroup() {
		return this.group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getParentKey() {
		return this.parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConfiguration() {
		return this.configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getTooltip() {
		return this.tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getCaption() {
		return this.caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPlaceholder() {
		return this.placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getHelpText() {
		return this.helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getNameAlias() {
		return this.nameAlias;
	}

	public void setNameAlias(String nameAlias) {
		this.nameAlias = nameAlias;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getFooter() {
		return this.footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getHint() {
		return this.hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getPrompt() {
		return this.prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public Long getPageIndex() {
		return this.pageIndex;
	}

	public void setPageIndex(Long pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getIconName() {
		return this.iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getStyleClass() {
		return this.styleClass;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getExtraInfo() {
		return this.extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * The item's uniqueValueInd ("true" when values must be unique) is kept in extraInfo.
	 */
	public String getUnique() {
		// Maps a null extraInfo to "", so this getter never returns null.
		return this.extraInfo == null ? "" : this.extraInfo;
	}

	/**
	 * Writes the same field that getExtraInfo and getUnique read, so it also changes what the copy
	 * constructor carries over.
	 */
	public void setUniqueValueInd(String uniqueValueInd) {
		this.extraInfo = uniqueValueInd;
	}

	/**
	 * Unlike the other lazy getters, this one parses on every call and overwrites
	 * setValueFromParent each time. new Boolean(String) is true only for "true" in any letter
	 * case; any other text, or null, gives false.
	 */
	public boolean loadSetValueFromParent() {
		String config = this.getConfiguration();
		boolean result;
		if (config != null && !config.equals("")) {
			result = new Boolean(Utils.getXmlProperty(config, "set_value_from_parent"));
		} else {
			result = false;
		}
		setValueFromParent = result;
		return result;
	}

	public String getLookupListSql() {
		if (this.lookupListSql == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				// The parsed text is trimmed. An empty configuration caches "", so later calls
				// return at once without parsing.
				this.lookupListSql = Utils.getXmlProperty(config, "lookup_list_sql").trim();
			} else {
				this.lookupListSql = "";
			}
		}
		return this.lookupListSql;
	}

	public String getFormat() {
		if (this.format == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				// Stored untrimmed, unlike the two SQL properties. setFormat replaces the cached
				// value, and setting it to null makes the next call parse again.
				this.format = Utils.getXmlProperty(config, "format");
			} else {
				this.format = "";
			}
		}
		return this.format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getEnabledConditionSql() {
		if (this.enabledConditionSql == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				// Trimmed like lookup_list_sql, and cached in the same way on the first call.
				this.enabledConditionSql = Utils.getXmlProperty(config, "enabled_condition_sql").trim();
			} else {
				this.enabledConditionSql = "";
			}
		}
		return this.enabledConditionSql;
	}

	public String getAlignment() {
		// Here "" serves both as the unread marker and as a possible result, so when the property
		// is missing or empty, configuration is parsed again on every call.
		if (alignment.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				alignment = Utils.getXmlProperty(config, "alignment");
			}
		}
		return alignment;
	}

	public String getDomainAttribute() {
		// The same "" caching applies as in getAlignment; only a non-empty result stops repeated
		// parsing.
		if (domainAttribute.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				domainAttribute = Utils.getXmlProperty(config, "domain_attribute");
			}
		}
		return domainAttribute;
	}

	public String getParentDomainAttribute() {
		if (parentDomainAttribute.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				parentDomainAttribute = Utils.getXmlProperty(config, "parent_domain_attribute");
			}
		}
		return parentDomainAttribute;
	}

	public String getParentItems() {
		if (parentItems == null) {
			// This getter parses even when configuration is null or "". If the parser returns
			// null, parentItems stays null and the next call parses again.
			parentItems = Utils.getXmlProperty(this.getConfiguration(), "parent_items");
		}
		return parentItems;
	}

	public String getValidationMessage() {
		// The same "" caching applies as in getAlignment.
		if (validationMessage.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				validationMessage = Utils.getXmlProperty(config, "validation_message");
			}
		}
		return validationMessage;
	}

	public String getValidationCondition() {
		// null marks this as unread. After the first call the result is kept even if it is "", so
		// an empty configuration is checked only once.
		if (validationCondition == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				validationCondition = Utils.getXmlProperty(config, "validation_condition");
			} else {
				validationCondition = "";
			}
		}
		return validationCondition;
	}

	/**
	 * When the property is missing or empty, the fixed default lower bound is stored in its place,
	 * and that string is cached too. Example: with minValue set to 5, the first call stores "5"
	 * and returns BigDecimal 5, and later calls skip parsing.
	 */
	public BigDecimal getMinValue() {
		if (minValue.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				minValue = Utils.getXmlProperty(config, "minValue");
			}
			if (minValue.equals("")) {
				// Default lower bound, used when no minValue is configured.
				minValue = "-9223372036854775808";
			}
		}
		return new BigDecimal(minValue);
	}

	public BigDecimal getMaxValue() {
		// This mirrors getMinValue, with the fixed default upper bound in the next branch.
		if (maxValue.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				maxValue = Utils.getXmlProperty(config, "maxValue");
			}
			if (maxValue.equals("")) {
				maxValue = "9223372036854775808";
			}
		}
		return new BigDecimal(maxValue);
	}

	public String getRequiredCondition() {
		// Cached after the first call, even when it is "", in the same way as
		// getValidationCondition.
		if (requiredCondition == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				requiredCondition = Utils.getXmlProperty(config, "required_condition");
			} else {
				requiredCondition = "";
			}
		}
		return requiredCondition;
	}

	public String getEditCondition() {
		// Cached after the first call, even when it is "".
		if (editCondition == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				editCondition = Utils.getXmlProperty(config, "edit_condition");
			} else {
				editCondition = "";
			}
		}
		return editCondition;
	}

	public String getEnabledCondition() {
		// Cached after the first call, even when it is "".
		if (enabledCondition == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				enabledCondition = Utils.getXmlProperty(config, "enabled_condition");
			} else {
				enabledCondition = "";
			}
		}
		return enabledCondition;
	}

	public String getMultipleAttachments() {
		// The same "" caching applies as in getAlignment.
		if (multipleAttachments.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				multipleAttachments = Utils.getXmlProperty(config, "multiple_attachments");
			}
		}
		return multipleAttachments;
	}

	public String getParentLocationId() {
		// With "" as the marker, an empty configuration or property leads to a fresh check on each
		// call.
		if (parentLocationId.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				parentLocationId = Utils.getXmlProperty(config, "parent_location_id");
			} else {
				parentLocationId = "";
			}
		}
		return parentLocationId;
	}

	public String getParentLocationRadius() {
		// Cached in the same way as getParentLocationId.
		if (parentLocationRadius.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				parentLocationRadius = Utils.getXmlProperty(config, "parent_location_radius");
			} else {
				parentLocationRadius = "";
			}
		}
		return parentLocationRadius;
	}

	public String getCollectionMethod() {
		if (collectionMethod.equals("")) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				collectionMethod = Utils.getXmlProperty(config, "collection_method");
			}
			// A missing or empty property falls back to the name of Utils.MapControlMode.Manual.
			// After one call completes, the field is therefore non-empty and configuration is not
			// parsed again.
			if (collectionMethod.equals("")) {
				collectionMethod = Utils.MapControlMode.Manual.name();
			}
		}
		return collectionMethod;
	}

	public boolean isLinkToParent() {
		if (linkToParent == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				// The XML property read here is link_to_parent_by_descriptor. new Boolean gives
				// true only for "true" in any letter case.
				linkToParent = new Boolean(Utils.getXmlProperty(config, "link_to_parent_by_descriptor"));
			} else {
				linkToParent = Boolean.FALSE;
			}
		}
		return linkToParent.booleanValue();
	}

	public boolean isWizardEntrySkip() {
		if (wizardEntrySkip == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				wizardEntrySkip = new Boolean(Utils.getXmlProperty(config, "wizard_entry_skip"));
			} else {
				wizardEntrySkip = Boolean.FALSE;
			}
		}
		return wizardEntrySkip.booleanValue();
	}

	public boolean isWizardEntrySkipIfOne() {
		if (wizardEntrySkipIfOne == null) {
			// Only types equal to LookupList, ignoring case, read wizard_entry_skip_if_1; every
			// other type caches false. getType() must not be null here, or the call throws
			// NullPointerException.
			if (!this.getType().equalsIgnoreCase("LookupList")) {
				wizardEntrySkipIfOne = false;
			} else {
				String config = this.getConfiguration();
				if (config != null && !config.equals("")) {
					wizardEntrySkipIfOne = new Boolean(Utils.getXmlProperty(config, "wizard_entry_skip_if_1"));
				} else {
					wizardEntrySkipIfOne = false;
				}
			}
		}
		return wizardEntrySkipIfOne.booleanValue();
	}

	public boolean isShowScan() {
		if (showScan == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				// Caches the raw text rather than a Boolean, so the case-insensitive comparison
				// with "true" below runs on every call.
				showScan = Utils.getXmlProperty(config, "show_scan");
			} else {
				showScan = "";
			}
		}
		return showScan.equalsIgnoreCase("true");
	}

	public boolean isAddIdToDisplayValue() {
		if (addIdToDisplayValue == null) {
			String config = this.getConfiguration();
			if (config != null && !config.equals("")) {
				// Parsed in the same way as isLinkToParent: only "true" in any letter case gives
				// true.
				addIdToDisplayValue = new Boolean(Utils.getXmlProperty(config, "add_id_to_display_value"));
			} else {
				addIdToDisplayValue = Boolean.FALSE;
			}
		}
		return addIdToDisplayValue.booleanValue();
	}
}
