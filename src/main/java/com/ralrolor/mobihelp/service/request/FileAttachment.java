/*
 * Request for a reply to a ticket with its text and at most one attachment path, every field
 * exchanged as JSON under its own name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * A reply to a ticket: its text, an optional attachment path, and the id of the pending local
 * note row (empty until the note is stored).
 */
@JsonType(jsonName = "FileAttachment")
public class FileAttachment extends ServiceRequest {
  private String ticketId;
  private String text;
  private String attachmentPath;
  /**
   * Starts as an empty string rather than null, so getNoteId returns null only after
   * setNoteId(null).
   */
  private String noteId = "";

  @JsonGetter(jsonKey = "ticketId")
  public String getTicketId() {
    return ticketId;
  }

  @JsonSetter(jsonKey = "ticketId")
  public void setTicketId(String ticketId) {
    this.ticketId = ticketId;
  }

  @JsonGetter(jsonKey = "text")
  public String getText() {
    return text;
  }

  @JsonSetter(jsonKey = "text")
  public void setText(String text) {
    this.text = text;
  }

  @JsonGetter(jsonKey = "attachmentPath")
  public String getAttachmentPath() {
    return attachmentPath;
  }

  /**
   * This is the JSON setter for attachmentPath; a second call replaces the first path, since only
   * one is held.
   */
  @JsonSetter(jsonKey = "attachmentPath")
  public void addAttachment(String attachmentPath) {
    this.attachmentPath = attachmentPath;
  }

  @JsonGetter(jsonKey = "noteId")
  public String getNoteId() {
    return noteId;
  }

  @JsonSetter(jsonKey = "noteId")
  public void setNoteId(String noteId) {
    this.noteId = noteId;
  }
}
