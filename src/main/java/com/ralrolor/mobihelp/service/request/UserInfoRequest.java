/*
 * Carries a user's name and email as a ServiceRequest; each field's JsonGetter and JsonSetter
 * share one JSON key, so both fields survive a round trip through JsonMapper.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * The user's name and/or email to store; either may be null.
 */
@JsonType(jsonName = "UserInfoRequest")
public class UserInfoRequest extends ServiceRequest {
  private String name;
  private String email;

  @JsonGetter(jsonKey = "name")
  public String getName() {
    return name;
  }

  @JsonSetter(jsonKey = "name")
  public void setName(String name) {
    this.name = name;
  }

  @JsonGetter(jsonKey = "email")
  public String getEmail() {
    return email;
  }

  @JsonSetter(jsonKey = "email")
  public void setEmail(String email) {
    this.email = email;
  }
}
