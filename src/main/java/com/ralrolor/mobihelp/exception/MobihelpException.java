package com.ralrolor.mobihelp.exception;

import com.ralrolor.mobihelp.config.ServerErrorCode;

/**
 * The server rejected the app or account with one of the known error codes.
 */
public class MobihelpException extends RuntimeException {
  private final ServerErrorCode errorCode;

  public MobihelpException(ServerErrorCode errorCode) {
    super(errorCode.getMessage());
    this.errorCode = errorCode;
  }

  public ServerErrorCode getErrorCode() {
    return errorCode;
  }
}
