/*
 * Enum of the item kinds that can carry tags, each paired with the int stored for it.
 */
package com.ralrolor.mobihelp.model;

/**
 * Kind of item a tag belongs to; the value is stored in tags.item_type.
 */
public enum ItemType {
  ARTICLE(1);

  private final int value;

  private ItemType(int value) {
    this.value = value;
  }

  /**
   * Gives 1 for ARTICLE, not its ordinal, which would be 0.
   */
  public int getValue() {
    return value;
  }
}
