/*
 * Parcelable request holding a registration id and a JSON payload. The payload crosses the Parcel
 * as its string form and is parsed back into a JSONObject on read. The Parcel constructor must
 * read fields in the order that writeToParcel writes them: id first, then payload text.
 */
package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationRequest implements IServiceRequest {

    private String registrationId;
    /**
     * Starts as an empty object, so if parsing fails on read, the request keeps an empty payload
     * rather than null.
     */
    private JSONObject payload = new JSONObject();

    public PushNotificationRequest(Parcel in) {
        setRegistrationId(in.readString());
        try {
            setPayload(new JSONObject(in.readString()));
        } catch (JSONException e) {
            // The JSONException is only logged. Construction still completes with the registration
            // id already set.
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }

    public PushNotificationRequest() {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getRegistrationId());
        // Written as text, for example {"a":1}, which the Parcel constructor parses back into an
        // object.
        out.writeString(payload.toString());
    }

    public String getRegistrationId() {
        return this.registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public static final Creator CREATOR = new Creator() {
        public PushNotificationRequest createFromParcel(Parcel in) {
            return new PushNotificationRequest(in);
        }

        public PushNotificationRequest[] newArray(int size) {
            return new PushNotificationRequest[size];
        }
    };

}
