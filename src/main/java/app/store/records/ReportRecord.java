package app.store.records;

public class ReportRecord {
	public Long reportId;
	public Integer pages;
	public Integer copies;
	public String title;
	public String author;
	public String department;
	public String format;
	public String period;
	public String summary;
	public Boolean published;
	public boolean draft;

	public ReportRecord() {
	}

	public boolean isDraft() {
		return draft;
	}

	public String getSummary() {
		return summary;
	}

	public Integer getCopies() {
		return copies;
	}

	public Boolean getPublished() {
		return published;
	}

	public String getPeriod() {
		return period;
	}

	public Long getReportId() {
		return reportId;
	}

	public String getFormat() {
		return format;
	}

	public Integer getPages() {
		return pages;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDepartment() {
		return department;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setCopies(Integer copies) {
		this.copies = copies;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setPages(Integer pages) {
		this.pages = pages;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public ReportRecord(Long reportId, Integer pages, Integer copies, String title, String author, String department,
			String format, String period, String summary, Boolean published) {
		this.reportId = reportId;
		this.pages = pages;
		this.copies = copies;
		this.title = title;
		this.author = author;
		this.department = department;
		this.format = format;
		this.period = period;
		this.summary = summary;
		this.published = published;
	}

	public void copyFrom(ReportRecord from) {
		if (from.getTitle() != null) {
			this.setTitle(from.getTitle());
		}
		if (from.getAuthor() != null) {
			this.setAuthor(from.getAuthor());
		}
		if (from.getDepartment() != null) {
			this.setDepartment(from.getDepartment());
		}
		if (from.getFormat() != null) {
			this.setFormat(from.getFormat());
		}
		if (from.getPeriod() != null) {
			this.setPeriod(from.getPeriod());
		}
		if (from.getSummary() != null) {
			this.setSummary(from.getSummary());
		}
		if (from.getPublished() != null) {
			this.setPublished(from.getPublished());
		}
	}
}
