/*
 * Holds one entry of a conversation with plain getters and void setters. It keeps String ids for
 * the entry, a note and its ticket, a creation time and a body kept as text, flags for incoming,
 * unread, pending and retry, and a source and attachments, both as strings. The setters do no
 * checks, so any field may be null until it is set.
 */
package com.ralrolor.mobihelp.model;

public class Conversation {

	private String id;
	private String noteId;
	private String ticketId;
	private String createdAt;
	private String body;
	/**
	 * The four boolean flags start false and are independent; nothing here ties pending to retry
	 * or unread to incoming.
	 */
	private boolean incoming;
	private boolean unread;
	private boolean pending;
	private String source;
	private boolean retry;
	private String attachments;

	public Conversation() {

	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNoteId() {
		return this.noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getTicketId() {
		return this.ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	/**
	 * The timestamp is stored unparsed, in whatever format the caller gives.
	 */
	public void setCreatedAt(String timeStamp) {
		this.createdAt = timeStamp;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String conversationBody) {
		this.body = conversationBody;
	}

	public boolean isIncoming() {
		return this.incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public boolean isUnread() {
		return this.unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public boolean isPending() {
		return this.pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isRetry() {
		return this.retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public String getAttachments() {
		return this.attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}
}
