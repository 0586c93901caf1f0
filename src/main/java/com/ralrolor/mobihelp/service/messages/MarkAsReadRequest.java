package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

/**
 * Request carrying one message id; the parcel holds only that string, possibly null.
 */
public class MarkAsReadRequest implements IServiceRequest {

    private String messageId;

    public MarkAsReadRequest(Parcel in) {
        setMessageId(in.readString());
    }

    public MarkAsReadRequest() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must write exactly what the Parcel constructor reads: one string.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getMessageId());
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public static final Creator CREATOR = new Creator() {
        public MarkAsReadRequest createFromParcel(Parcel in) {
            return new MarkAsReadRequest(in);
        }

        public MarkAsReadRequest[] newArray(int size) {
            return new MarkAsReadRequest[size];
        }
    };

}
