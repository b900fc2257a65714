/*
 * Holds one import type row as public fields with plain accessors and no other logic. Per its
 * class comment, owner carries the import definition JSON rather than a person.
 */
package app.entity;

/**
 * One import type (IMPORT_TYPE row); owner holds its import definition JSON.
 */
public class Feature2 {

	public Long id;
	public String name;
	public String kind;
	public String orgUnitId;
	public String appId;
	/**
	 * Kept as raw text; nothing here parses or checks the JSON.
	 */
	public String owner;
	public String userId;

	/**
	 * Leaves every field null until the setters or the full constructor fill it.
	 */
	public Feature2() {
	}

	/**
	 * Arguments go to the fields of the same name, in column order.
	 */
	public Feature2(Long id, String name, String kind, String orgUnitId, String appId, String owner, String userId) {
		this.id = id;
		this.name = name;
		this.kind = kind;
		this.orgUnitId = orgUnitId;
		this.appId = appId;
		this.owner = owner;
		this.userId = userId;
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

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(String orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
