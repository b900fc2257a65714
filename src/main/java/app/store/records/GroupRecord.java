package app.store.records;

public class GroupRecord {
	public Long groupId;
	public Integer maxMembers;
	public Integer memberCount;
	public String name;
	public String description;
	public String owner;
	public String region;
	public Boolean open;
	public boolean privateGroup;

	public GroupRecord() {
	}

	public boolean isPrivate() {
		return privateGroup;
	}

	public String getDescription() {
		return description;
	}

	public Integer getMemberCount() {
		return memberCount;
	}

	public Boolean getOpen() {
		return open;
	}

	public String getName() {
		return name;
	}

	public Long getGroupId() {
		return groupId;
	}

	public Integer getMaxMembers() {
		return maxMembers;
	}

	public String getOwner() {
		return owner;
	}

	public String getRegion() {
		return region;
	}

	public void setPrivate(boolean privateGroup) {
		this.privateGroup = privateGroup;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setMaxMembers(Integer maxMembers) {
		this.maxMembers = maxMembers;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public GroupRecord(Long groupId, Integer maxMembers, Integer memberCount, String name, String description,
			String owner, String region, Boolean open) {
		this.groupId = groupId;
		this.maxMembers = maxMembers;
		this.memberCount = memberCount;
		this.name = name;
		this.description = description;
		this.owner = owner;
		this.region = region;
		this.open = open;
	}

	public void copyFrom(GroupRecord from) {
		if (from.getName() != null) {
			this.setName(from.getName());
		}
		if (from.getDescription() != null) {
			this.setDescription(from.getDescription());
		}
		if (from.getOwner() != null) {
			this.setOwner(from.getOwner());
		}
		if (from.getRegion() != null) {
			this.setRegion(from.getRegion());
		}
		if (from.getOpen() != null) {
			this.setOpen(from.getOpen());
		}
	}
}
