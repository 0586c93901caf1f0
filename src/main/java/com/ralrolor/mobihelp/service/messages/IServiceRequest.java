/*
 * Marker subtype of IServiceMessageBean grouping request messages; it adds no methods.
 */
package com.ralrolor.mobihelp.service.messages;

public interface IServiceRequest extends IServiceMessageBean {

}
