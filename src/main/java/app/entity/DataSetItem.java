/*
 * Holds one value row of a record as public fields with plain accessors and no other logic.
 * dataSetId ties the row to its owning DataSet, whose getItems loads every item carrying that id.
 */
package app.entity;

/**
 * One value of a record (DATA_SET_ITEM row).
 */
public class DataSetItem {

	public Long id;
	public Integer position;
	public Integer level;
	public String key;
	public String value;
	public Integer count;
	public String description;
	/**
	 * Must equal the owning DataSet's id for this item to appear in that record's getItems list. A
	 * null value matches no record's query by id.
	 */
	public Long dataSetId;

	public DataSetItem() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public DataSetItem(Long id, Integer position, Integer level, String key, String value, Integer count, String description, Long dataSetId) {
		this.id = id;
		this.position = position;
		this.level = level;
		this.key = key;
		this.value = value;
		this.count = count;
		this.description = description;
		this.dataSetId = dataSetId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}
}
