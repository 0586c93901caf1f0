package com.ralrolor.mobihelp.service;

/**
 * No network: the request is stored for retry and replayed when the connection is back.
 */
public class NoConnectionException extends RetryException {
}
