package com.ralrolor.mobihelp.exception;

/**
 * The embedding app's manifest does not declare a component the library needs.
 */
public class MobihelpComponentNotFoundException extends RuntimeException {
  public MobihelpComponentNotFoundException(String message) {
    super(message);
  }
}
