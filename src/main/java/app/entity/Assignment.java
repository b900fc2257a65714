/*
 * Holds one assignment record as a mutable data object: an owner id, a title, code, category,
 * status and note, and a start and end date. The fields are public and have plain getters and
 * setters, so callers may use either path. No method checks, converts or defaults any value.
 */
package app.entity;

import java.util.Date;

public class Assignment {

	/**
	 * Fields are declared in a different order from the constructor's arguments: status comes
	 * first here but is the constructor's fifth argument, after category.
	 */
	public String status;
	public Long ownerId;
	public String title;
	public String code;
	public String category;
	public String note;
	/**
	 * The Date objects passed in are stored and returned as the same references, so a change made
	 * to one outside this record also shows through its getters.
	 */
	public Date startDate;
	public Date endDate;

	/**
	 * Arguments go to the fields of the same name, in column order. Check the order at call sites
	 * when changing this signature.
	 */
	public Assignment(Long ownerId, String title, String code, String category, String status, String note,
					 Date startDate, Date endDate) {
		this.ownerId = ownerId;
		this.title = title;
		this.code = code;
		this.category = category;
		this.status = status;
		this.note = note;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Assignment() {
	}

	public String getStatus() {
		return status;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public String getTitle() {
		return title;
	}

	public String getCode() {
		return code;
	}

	public String getCategory() {
		return category;
	}

	public String getNote() {
		return note;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
