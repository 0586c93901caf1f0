package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * Asks for this device's tickets to be synced when a session starts; carries no data.
 */
@JsonType(jsonName = "InitAction")
public class InitAction extends ServiceRequest {
}
