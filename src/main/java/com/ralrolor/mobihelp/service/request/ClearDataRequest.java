/*
 * Request holding a single int that selects which stored data is to be cleared.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * Asks for stored data to be cleared: 200 user data (the default), 201 breadcrumbs, 202 custom
 * data.
 */
@JsonType(jsonName = "ClearDataRequest")
public class ClearDataRequest extends ServiceRequest {
  private int type = 200;

  @JsonGetter(jsonKey = "type")
  public int getType() {
    return type;
  }

  @JsonSetter(jsonKey = "type")
  public void setType(int type) {
    // Any int is accepted; nothing here limits it to the three listed codes.
    this.type = type;
  }
}
