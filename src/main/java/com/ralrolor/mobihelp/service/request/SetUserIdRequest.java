/*
 * Request carrying one string, exchanged as JSON under value; it may be null, and nothing here
 * checks its length.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * Carries the text of a breadcrumb to leave.
 */
@JsonType(jsonName = "SetUserIdRequest")
public class SetUserIdRequest extends ServiceRequest {
  private String value;

  @JsonGetter(jsonKey = "value")
  public String getValue() {
    return value;
  }

  @JsonSetter(jsonKey = "value")
  public void setValue(String value) {
    this.value = value;
  }
}
