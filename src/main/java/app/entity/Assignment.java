package app.entity;

import java.util.Date;

public class Assignment {

	public String status;
	public Long ownerId;
	public String title;
	public String code;
	public String category;
	public String note;
	public Date startDate;
	public Date endDate;

	/**
	 * Arguments are stored by position, not by parameter name. The 2nd goes to title, the 3rd to
	 * code, the 6th to note, and the 7th and 8th to startDate and endDate. Check the order at call
	 * sites when changing this signature.
	 */
	public Assignment(Long householdId, String note, String title, String category, String status, String commentId,
					 Date reviewDate, Date updateDate) {
		this.ownerId = householdId;
		this.title = note;
		this.code = title;
		this.category = category;
		this.status = status;
		this.note = commentId;
		this.startDate = reviewDate;
		this.endDate = updateDate;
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

	public void setStartDate(Date skipUntilDate) {
		this.startDate = skipUntilDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
