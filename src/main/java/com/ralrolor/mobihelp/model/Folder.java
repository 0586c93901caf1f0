/*
 * Holds a folder's id, name and position as strings, plus the Category it belongs to, with setters
 * that return the same object for chaining.
 */
package com.ralrolor.mobihelp.model;

public class Folder {
	private String id;
	private String name;
	private String position;
	private Category category;

	public Folder() {
	}

	public String getId() {
		return this.id;
	}

	public Folder setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public Folder setName(String name) {
		this.name = name;
		return this;
	}

	public String getPosition() {
		return this.position;
	}

	public Folder setPosition(String position) {
		this.position = position;
		return this;
	}

	public Category getCategory() {
		return this.category;
	}

	public Folder setCategory(Category category) {
		this.category = category;
		return this;
	}

	/**
	 * The debug text leaves out the category, so two folders in different categories can print
	 * alike.
	 */
	@Override
	public String toString() {
		return "Folder =>  " + "id: " + this.id + ",  " + "name: " + this.name
				+ ",  " + "pos: " + this.position;
	}
}
