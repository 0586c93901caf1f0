/*
 * Holds a support ticket: a numeric id plus subject, description, status, creation and update
 * times and attachments as strings. The id and subject have setters only, so nothing here can read
 * them back; the other fields have getter and setter pairs.
 */
package com.ralrolor.mobihelp.model;

public class Ticket {

	/**
	 * Unlike the String ids in the other model classes, the ticket id is a long.
	 */
	private long id;
	private String subject;
	private String description;
	private String status;
	private String createdAt;
	private String updatedAt;
	private String attachments;

	public Ticket() {

	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return this.updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getAttachments() {
		return this.attachments;
	}

	public void setAttachments(String attachment) {
		this.attachments = attachment;
	}
}
