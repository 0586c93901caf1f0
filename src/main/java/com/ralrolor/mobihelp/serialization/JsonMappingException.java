/*
 * Unchecked exception for JSON mapping failures, built either from a message or by wrapping the
 * underlying cause.
 */
package com.ralrolor.mobihelp.serialization;

/**
 * An object could not be written to or read from JSON.
 */
public class JsonMappingException extends RuntimeException {
  public JsonMappingException(String message) {
    super(message);
  }

  public JsonMappingException(Throwable cause) {
    super(cause);
  }
}
