package app.store.records;

public class AccountRecord {
	public Long accountId;
	public String name;
	public Integer level;
	public String email;
	public String phone;
	public String address;
	public Boolean verified;
	public boolean enabled;

	public AccountRecord() {
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Integer getLevel() {
		return level;
	}

	public Boolean getVerified() {
		return verified;
	}

	public String getAddress() {
		return address;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public AccountRecord(Long accountId, String name, Integer level, String email, String phone, String address,
			Boolean verified) {
		this.accountId = accountId;
		this.name = name;
		this.level = level;
		this.email = email;
		this.phone = phone;
		this.address = address;
		this.verified = verified;
	}

	public void copyFrom(AccountRecord from) {
		if (from.getEmail() != null) {
			this.setEmail(from.getEmail());
		}
		if (from.getPhone() != null) {
			this.setPhone(from.getPhone());
		}
		if (from.getAddress() != null) {
			this.setAddress(from.getAddress());
		}
		if (from.getVerified() != null) {
			this.setVerified(from.getVerified());
		}
	}
}
