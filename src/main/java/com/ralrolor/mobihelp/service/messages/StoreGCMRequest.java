/*
 * Parcelable request carrying only a registration id, which is written and read back as a single
 * string.
 */
package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

public class StoreGCMRequest implements IServiceRequest {

    /**
     * Null until set. A null id still round-trips, because Parcel.writeString accepts null and
     * readString returns it.
     */
    private String registrationId;

    public StoreGCMRequest(Parcel in) {
        setRegistrationId(in.readString());
    }

    public StoreGCMRequest() {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getRegistrationId());
    }

    public String getRegistrationId() {
        return this.registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads the one string that
     * writeToParcel writes.
     */
    public static final Creator CREATOR = new Creator() {
        public StoreGCMRequest createFromParcel(Parcel in) {
            return new StoreGCMRequest(in);
        }

        public StoreGCMRequest[] newArray(int size) {
            return new StoreGCMRequest[size];
        }
    };
}
