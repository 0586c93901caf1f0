package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

/**
 * Carries no data; the type alone is the whole message.
 */
public class RetryMessagesRequest implements IServiceRequest {

    public RetryMessagesRequest(Parcel in) {
    }

    public RetryMessagesRequest() {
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

    public static final Creator CREATOR = new Creator() {
        public RetryMessagesRequest createFromParcel(Parcel in) {
            return new RetryMessagesRequest(in);
        }

        public RetryMessagesRequest[] newArray(int size) {
            return new RetryMessagesRequest[size];
        }
    };

}
