package com.ralrolor.mobihelp.service.request;

/**
 * Common base of every request handed to MobihelpService; BaseHandler picks the handler by the
 * request's class.
 */
public abstract class ServiceRequest {
}
