/*
 * Contract for request handlers: initialize prepares state, then handle processes one request.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.request.ServiceRequest;

public interface MessageHandler {
  void initialize();
  void handle(ServiceRequest request);
}
