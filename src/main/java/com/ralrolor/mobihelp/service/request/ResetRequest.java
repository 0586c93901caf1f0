package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * Asks for the user keys to be dropped and the app registered again; carries no data.
 */
@JsonType(jsonName = "ResetRequest")
public class ResetRequest extends ServiceRequest {
}
