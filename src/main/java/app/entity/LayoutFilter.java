/*
 * Holds one filter preset row as public fields with accessors. Every field except id is text,
 * including the flags enabled, isDefault and sortDesc, so callers parse them themselves. Some
 * accessor names differ from their fields: isEnabled reads enabled, setDefault writes isDefault,
 * getSortColumn reads sortLayoutItemId, and getDescending reads sortDesc.
 */
package app.entity;

/**
 * One filter preset of a layout (LAYOUT_FILTER row).
 */
public class LayoutFilter {

	public Long id;
	public String filterId;
	public String name;
	public String description;
	/**
	 * Stored as text, unlike the numeric id.
	 */
	public String layoutId;
	public String enabled;
	public String isDefault;
	public String sortLayoutItemId;
	public String sortDesc;

	public LayoutFilter() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public LayoutFilter(Long id, String filterId, String name, String description, String layoutId, String enabled, String isDefault, String sortLayoutItemId, String sortDesc) {
		this.id = id;
		this.filterId = filterId;
		this.name = name;
		this.description = description;
		this.layoutId = layoutId;
		this.enabled = enabled;
		this.isDefault = isDefault;
		this.sortLayoutItemId = sortLayoutItemId;
		this.sortDesc = sortDesc;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	/**
	 * Returns the stored string, not a boolean, so it can be null or any text.
	 */
	public String isEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getIsDefault() {
		return isDefault;
	}

	public void setDefault(String isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Gives the id of the layout item to sort by, the value written by setSortLayoutItemId.
	 */
	public String getSortColumn() {
		return sortLayoutItemId;
	}

	public void setSortLayoutItemId(String sortLayoutItemId) {
		this.sortLayoutItemId = sortLayoutItemId;
	}

	public String getDescending() {
		return sortDesc;
	}

	public void setSortDesc(String sortDesc) {
		this.sortDesc = sortDesc;
	}
}
