package app.entity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One domain value (DOMAIN_VALUE row); values holds its "|"-separated attribute values.
 */
public class Attribute {

	public Long id;
	public Long position;
	public String name;
	public String key;
	public String title;
	public String description;
	public String group;
	public String format;
	public String values;
	public String code;

	public Attribute() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Attribute(Long id, Long position, String name, String key, String title, String description, String group, String format, String values, String code) {
		this.id = id;
		this.position = position;
		this.name = name;
		this.key = key;
		this.title = title;
		this.description = description;
		this.group = group;
		this.format = format;
		this.values = values;
		this.code = code;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The value at the position of the domain's attribute name of the same index; "" when there
	 * is none.
	 */
	public String getValueAt(int index) {
		if (values == null || index < 0) {
			return "";
		}
		String[] parts = values.split("\\|", -1);
		return index < parts.length ? parts[index] : "";
	}

	/**
	 * Sorts in place by title, ignoring case; a missing title sorts as "".
	 */
	public static void sortByTitle(List<Attribute> attributes) {
		Collections.sort(attributes, new Comparator<Attribute>() {
			@Override
			public int compare(Attribute a, Attribute b) {
				String ta = a.getTitle() == null ? "" : a.getTitle();
				String tb = b.getTitle() == null ? "" : b.getTitle();
				return ta.compareToIgnoreCase(tb);
			}
		});
	}
}
