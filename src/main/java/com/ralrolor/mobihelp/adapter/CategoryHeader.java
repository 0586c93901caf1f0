package com.ralrolor.mobihelp.adapter;

/**
 * A category name shown as a section header before the folder at firstPosition.
 */
public class CategoryHeader {

	final int firstPosition;
	final String name;

	public CategoryHeader(int firstPosition, String name) {
		this.firstPosition = firstPosition;
		this.name = name;
	}
}
