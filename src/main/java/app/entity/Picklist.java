package app.entity;

/**
 * One domain (DOMAIN row), the header of a pick-list; options holds its "|"-separated attribute names.
 */
public class Picklist {

	public Long id;
	public String name;
	public String label;
	public String hint;
	public String alias;
	public String group;
	public String prefix;
	public String suffix;
	public String defaultValue;
	public String options;
	public String unit;

	public Picklist() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Picklist(Long id, String name, String label, String hint, String alias, String group, String prefix, String suffix, String defaultValue, String options, String unit) {
		this.id = id;
		this.name = name;
		this.label = label;
		this.hint = hint;
		this.alias = alias;
		this.group = group;
		this.prefix = prefix;
		this.suffix = suffix;
		this.defaultValue = defaultValue;
		this.options = options;
		this.unit = unit;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * The server's domain id, which is kept in name.
	 */
	public void setId(String name) {
		this.name = name;
	}

	/**
	 * The attribute names of the domain, split at "|"; empty when there are none.
	 */
	public String[] getOptionArray() {
		if (options == null || options.equals("")) {
			return new String[0];
		}
		return options.split("\\|");
	}

	/**
	 * Position of an attribute name in the options, ignoring case, or -1.
	 */
	public int indexOfOption(String option) {
		String[] names = getOptionArray();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(option)) {
				return i;
			}
		}
		return -1;
	}
}
