/*
 * Holds one record row as public fields with accessors, and links it to its item rows through a
 * DAO session. attach must run first: it stores the session and the record DAO, and both getItems
 * and save throw DaoException while no session is attached. getItems queries the items by this
 * record's id once, and later calls return that same list. getRef and getFeatureId both expose the
 * notes field.
 */
package app.entity;

import app.dao.DaoSession;
import com.welvavex.urbanforestry.dao.DataSetDao;
import com.welvavex.urbanforestry.dao.DataSetItemDao;
import java.util.Date;
import java.util.List;
import org.greenrobot.greendao.DaoException;

/**
 * One record (DATA_SET row); its values are the DataSetItem rows that point at its id.
 */
public class DataSet {

	/**
	 * getItems uses this key to select the item rows whose dataSetId matches it.
	 */
	public Long id;
	public String name;
	public String type;
	public String owner;
	public Integer sortOrder;
	public String createdBy;
	public String updatedBy;
	public Boolean visible;
	public Boolean locked;
	public Boolean archived;
	public Boolean editable;
	public Date createdDate;
	public Date modifiedDate;
	public String notes;
	public String tag;
	public String code;
	public Integer rank;

	public DataSet() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public DataSet(Long id, String name, String type, String owner, Integer sortOrder, String createdBy, String updatedBy, Boolean visible, Boolean locked, Boolean archived, Boolean editable, Date createdDate, Date modifiedDate, String notes, String tag, String code, Integer rank) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.owner = owner;
		this.sortOrder = sortOrder;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.visible = visible;
		this.locked = locked;
		this.archived = archived;
		this.editable = editable;
		this.createdDate = createdDate;
		this.modifiedDate = modifiedDate;
		this.notes = notes;
		this.tag = tag;
		this.code = code;
		this.rank = rank;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public Boolean getArchived() {
		return archived;
	}

	public void setArchived(Boolean archived) {
		this.archived = archived;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient DataSetDao myDao;

	/**
	 * Null until getItems first loads it. While the entity is detached it stays null, because
	 * getItems throws before assigning it.
	 */
	private List<DataSetItem> items;

	/** called by internal mechanisms, do not call yourself. */
	public void attach(DaoSession daoSession) {
		this.daoSession = daoSession;
		// A null session also clears myDao, so after attach(null) save throws again instead of
		// writing.
		myDao = daoSession != null ? daoSession.getDataSetDao() : null;
	}

	/**
	 * To-many relationship, resolved on first access (and after reset). Changes to to-many
	 * relations are not persisted, make changes to the target entity.
	 */
	public List<DataSetItem> getItems() {
		if (items == null) {
			// Copied to a local so that the null check and the DAO lookup below use the same
			// session, even if attach runs in between.
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			DataSetItemDao targetDao = daoSession.getDataSetItemDao();
			// The query runs outside the lock, so two threads can both query. Only the first list
			// to reach the lock is kept.
			List<DataSetItem> itemsNew = targetDao._queryDataSet_DataSetItemList(id);
			synchronized (this) {
				// The second check keeps the first assigned list, so every call after that returns
				// the same list object.
				if (items == null) {
					items = itemsNew;
				}
			}
		}
		return items;
	}

	/**
	 * Writes this record's row back through its DAO. The entity must be attached to a session.
	 */
	public void save() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Writes only this record's own fields; changes to its items must be saved through their
		// own rows.
		myDao.update(this);
	}

	/**
	 * The record id (UNIQUE_DATA_SET_ID), the same as getNotes.
	 */
	public String getRef() {
		// Both this method and getFeatureId read notes, so all three return the same value.
		return notes;
	}

	public String getFeatureId() {
		return notes;
	}
}
