/*
 * Request holding one key/value pair plus a sensitivity flag, each exchanged as JSON under the key
 * of the same name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * One custom data entry; sensitive marks personally identifiable data.
 */
@JsonType(jsonName = "AddCustomDataRequest")
public class AddCustomDataRequest extends ServiceRequest {
  /**
   * Nothing here checks for a null or repeated key.
   */
  private String key;
  private String value;
  /**
   * False unless set, so an entry is not sensitive by default.
   */
  private boolean sensitive;

  @JsonGetter(jsonKey = "key")
  public String getKey() {
    return key;
  }

  @JsonSetter(jsonKey = "key")
  public void setKey(String key) {
    this.key = key;
  }

  @JsonGetter(jsonKey = "value")
  public String getValue() {
    return value;
  }

  @JsonSetter(jsonKey = "value")
  public void setValue(String value) {
    this.value = value;
  }

  @JsonGetter(jsonKey = "sensitive")
  public boolean isSensitive() {
    return sensitive;
  }

  @JsonSetter(jsonKey = "sensitive")
  public void setSensitive(boolean sensitive) {
    this.sensitive = sensitive;
  }
}
