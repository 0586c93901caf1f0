/*
 * Marker subtype of IServiceMessageBean grouping response messages; it adds no methods.
 */
package com.ralrolor.mobihelp.service.messages;

public interface IServiceResponse extends IServiceMessageBean {

}
