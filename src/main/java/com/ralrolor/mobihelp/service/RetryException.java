package com.ralrolor.mobihelp.service;

/**
 * Thrown by a handler when its request should be stored and sent again later.
 */
public class RetryException extends RuntimeException {
}
