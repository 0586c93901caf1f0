/*
 * Parcelable, JSON-typed request with no fields, so both its Parcel form and its JSON form are
 * empty.
 */
package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;

import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceRequest;

/**
 * Carries no data; the type alone is the whole message.
 */
@JsonType(jsonName = "ReconnectRequest")
public class ReconnectRequest extends ServiceRequest implements IServiceRequest {

    /**
     * Ignores the parcel entirely; CREATOR uses it to rebuild the request.
     */
    public ReconnectRequest(Parcel in) {
    }

    public ReconnectRequest() {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, matching the Parcel constructor, which reads nothing.
     */
    public void writeToParcel(Parcel out, int flags) {
    }

    /**
     * newArray only sizes the array, and every slot starts as null.
     */
    public static final Creator CREATOR = new Creator() {
        public ReconnectRequest createFromParcel(Parcel in) {
            return new ReconnectRequest(in);
        }

        public ReconnectRequest[] newArray(int size) {
            return new ReconnectRequest[size];
        }
    };

}
