/*
 * Request with one boolean, forceRefresh, exchanged as JSON under that key and through a Parcel as
 * the text of the flag.
 */
package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceRequest;

/**
 * Asks for solutions to be fetched; forceRefresh is false unless set.
 */
@JsonType(jsonName = "SolutionsRequest")
public class SolutionsRequest extends ServiceRequest implements IServiceRequest {

    /**
     * The explicit false matches the Java default, and it is what both the no-arg constructor and
     * an unreadable parcel string produce.
     */
    private boolean forceRefresh = false;

    /**
     * Round trip: true is written as "true" and read back as true; Boolean.valueOf ignores case,
     * so "TRUE" would also read as true.
     */
    public SolutionsRequest(Parcel in) {
        // The flag travels as the text "true" or "false"; any other text, including null, reads
        // back as false.
        boolean forceRefresh = Boolean.valueOf(in.readString());
        setForceRefresh(forceRefresh);
    }

    public SolutionsRequest() {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the single string the Parcel constructor reads.
     */
    public void writeToParcel(Parcel out, int flags) {
        // String.valueOf yields exactly "true" or "false", the two texts that Boolean.valueOf
        // reads back without loss.
        out.writeString(String.valueOf(getForceRefresh()));
    }

    @JsonGetter(jsonKey = "forceRefresh")
    public boolean getForceRefresh() {
        return this.forceRefresh;
    }

    @JsonSetter(jsonKey = "forceRefresh")
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public static final Creator CREATOR = new Creator() {
        public SolutionsRequest createFromParcel(Parcel in) {
            return new SolutionsRequest(in);
        }

        public SolutionsRequest[] newArray(int size) {
            return new SolutionsRequest[size];
        }
    };
}
