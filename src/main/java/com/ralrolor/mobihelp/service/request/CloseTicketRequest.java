/*
 * Request carrying only the id of the ticket to close, exchanged as JSON under ticketId; the id is
 * not checked here and may be null.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * Asks for a ticket to be closed.
 */
@JsonType(jsonName = "CloseTicketRequest")
public class CloseTicketRequest extends ServiceRequest {
  private String ticketId;

  @JsonGetter(jsonKey = "ticketId")
  public String getTicketId() {
    return ticketId;
  }

  @JsonSetter(jsonKey = "ticketId")
  public void setTicketId(String ticketId) {
    this.ticketId = ticketId;
  }
}
