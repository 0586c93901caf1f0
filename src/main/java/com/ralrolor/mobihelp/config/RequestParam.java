package com.ralrolor.mobihelp.config;

/**
 * One name/value pair of a request: a query param, form field or header.
 */
public class RequestParam {

  private final String name;
  private final String value;

  public RequestParam(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
