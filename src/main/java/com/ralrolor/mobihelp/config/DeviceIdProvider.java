/*
 * Derives a device identifier from the platform's ANDROID_ID through UuidGenerator and returns it
 * as a UUID string.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.provider.Settings.Secure;

import java.util.UUID;

public class DeviceIdProvider {

    private Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        String deviceId = null;
        if (deviceId == null) {
            final String androidId = Secure.getString(
                    context.getContentResolver(), Secure.ANDROID_ID);
            UUID deviceUuid;
            try {
                deviceUuid = UuidGenerator.generateUuid(androidId);
            } catch (Exception e) {
                deviceUuid = UUID.randomUUID();
            }
            deviceId = deviceUuid.toString();
        }
        return deviceId;
    }
}
