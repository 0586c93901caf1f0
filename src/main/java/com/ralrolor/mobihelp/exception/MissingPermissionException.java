package com.ralrolor.mobihelp.exception;

/**
 * The embedding app's manifest lacks a permission the library needs.
 */
public class MissingPermissionException extends RuntimeException {
  public MissingPermissionException(String message) {
    super(message);
  }
}
