package app.store.records;

public class InvoiceRecord {
	public Long invoiceId;
	public String payer;
	public Integer lineCount;
	public String currency;
	public String memo;
	public String dueDate;
	public String taxCode;
	public String terms;
	public String vendor;
	public String region;
	public String reference;
	public String notes;
	public String poNumber;
	public Boolean paid;
	public boolean overdue;

	public InvoiceRecord() {
	}

	public void setPoNumber(String poNumber) {
		this.poNumber = poNumber;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public void setPayer(String payer) {
		this.payer = payer;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getReference() {
		return reference;
	}

	public String getRegion() {
		return region;
	}

	public boolean isOverdue() {
		return overdue;
	}

	public String getMemo() {
		return memo;
	}

	public Integer getLineCount() {
		return lineCount;
	}

	public Boolean getPaid() {
		return paid;
	}

	public Long getInvoiceId() {
		return invoiceId;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public String getTerms() {
		return terms;
	}

	public String getCurrency() {
		return currency;
	}

	public String getPoNumber() {
		return poNumber;
	}

	public String getDueDate() {
		return dueDate;
	}

	public String getPayer() {
		return payer;
	}

	public String getVendor() {
		return vendor;
	}

	public String getNotes() {
		return notes;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setOverdue(boolean overdue) {
		this.overdue = overdue;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setLineCount(Integer lineCount) {
		this.lineCount = lineCount;
	}

	public void setPaid(Boolean paid) {
		this.paid = paid;
	}

	public void setInvoiceId(Long invoiceId) {
		this.invoiceId = invoiceId;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public InvoiceRecord(Long invoiceId, String payer, Integer lineCount, String currency, String memo, String dueDate,
			String taxCode, String terms, String vendor, String region, String reference, String notes,
			String poNumber, Boolean paid) {
		this.invoiceId = invoiceId;
		this.payer = payer;
		this.lineCount = lineCount;
		this.currency = currency;
		this.memo = memo;
		this.dueDate = dueDate;
		this.taxCode = taxCode;
		this.terms = terms;
		this.vendor = vendor;
		this.region = region;
		this.reference = reference;
		this.notes = notes;
		this.poNumber = poNumber;
		this.paid = paid;
	}

	public void copyFrom(InvoiceRecord from) {
		if (from.getCurrency() != null) {
			this.setCurrency(from.getCurrency());
		}
		if (from.getMemo() != null) {
			this.setMemo(from.getMemo());
		}
		if (from.getDueDate() != null) {
			this.setDueDate(from.getDueDate());
		}
		if (from.getTaxCode() != null) {
			this.setTaxCode(from.getTaxCode());
		}
		if (from.getTerms() != null) {
			this.setTerms(from.getTerms());
		}
		if (from.getVendor() != null) {
			this.setVendor(from.getVendor());
		}
		if (from.getRegion() != null) {
			this.setRegion(from.getRegion());
		}
		if (from.getReference() != null) {
			this.setReference(from.getReference());
		}
		if (from.getNotes() != null) {
			this.setNotes(from.getNotes());
		}
		if (from.getPoNumber() != null) {
			this.setPoNumber(from.getPoNumber());
		}
		if (from.getPaid() != null) {
			this.setPaid(from.getPaid());
		}
	}
}
