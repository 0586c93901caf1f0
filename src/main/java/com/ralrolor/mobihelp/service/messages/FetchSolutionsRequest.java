package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

/**
 * Asks for solutions to be fetched; forceRefresh is false unless set.
 */
public class FetchSolutionsRequest implements IServiceRequest {

    private boolean forceRefresh = false;

    public FetchSolutionsRequest(Parcel in) {
        // The flag travels as the text "true" or "false"; any other text, including null, reads
        // back as false.
        boolean forceRefresh = Boolean.valueOf(in.readString());
        setForceRefresh(forceRefresh);
    }

    public FetchSolutionsRequest() {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the single string the Parcel constructor reads.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(String.valueOf(getForceRefresh()));
    }

    public boolean getForceRefresh() {
        return this.forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public static final Creator CREATOR = new Creator() {
        public FetchSolutionsRequest createFromParcel(Parcel in) {
            return new FetchSolutionsRequest(in);
        }

        public FetchSolutionsRequest[] newArray(int size) {
            return new FetchSolutionsRequest[size];
        }
    };
}
