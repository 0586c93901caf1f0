/*
 * Links a tag name to one item by id and ItemType; the values are set once in the constructor and
 * have no setters.
 */
package com.ralrolor.mobihelp.model;

public class Tag {
	private String tagName;
	private String itemId;
	private ItemType itemType;

	public Tag(String tagName, String itemId, ItemType itemType) {
		this.tagName = tagName;
		this.itemId = itemId;
		this.itemType = itemType;
	}

	public String getTagName() {
		return this.tagName;
	}

	public String getItemId() {
		return this.itemId;
	}

	public ItemType getItemType() {
		return this.itemType;
	}

	/**
	 * toString needs a non-null item type, since it calls name() on it.
	 */
	@Override
	public String toString() {
		return "TAG--> ItemId: " + getItemId() + ", ItemType: "
				+ getItemType().name() + ", TagName: " + getTagName();
	}
}
