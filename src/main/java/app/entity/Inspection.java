package app.entity;

import java.util.Date;

/**
 * One attachment (ATTACHMENT row), keyed by its GUID in title.
 */
public class Inspection {

	public String title;
	public String type;
	public String category;
	public String comments;
	public Boolean completed;
	public Date inspectionDate;
	public Long userId;

	public Inspection() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Inspection(String title, String type, String category, String comments, Boolean completed, Date inspectionDate, Long userId) {
		this.title = title;
		this.type = type;
		this.category = category;
		this.comments = comments;
		this.completed = completed;
		this.inspectionDate = inspectionDate;
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * The stored file's path, the same as getCategory.
	 */
	public String getFilePath() {
		return category;
	}

	/**
	 * The file name, the same as getType.
	 */
	public String getName() {
		return type;
	}
}
