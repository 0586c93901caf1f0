/*
 * Holds a category's id, name and position, all as strings, with setters that return the same
 * object for chaining.
 */
package com.ralrolor.mobihelp.model;

public class Category {
	private String id;
	private String name;
	private String position;

	public Category() {
	}

	public String getId() {
		return this.id;
	}

	public Category setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public Category setName(String name) {
		this.name = name;
		return this;
	}

	public String getPosition() {
		return this.position;
	}

	public Category setPosition(String position) {
		this.position = position;
		return this;
	}

	/**
	 * Builds a one-line debug text with id, name and position; null fields print as null.
	 */
	@Override
	public String toString() {
		return "Category => " + "id: " + this.id + ",  " + "name: " + this.name
				+ ",  " + "pos: " + this.position;
	}
}
