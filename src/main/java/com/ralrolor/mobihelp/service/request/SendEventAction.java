/*
 * Request holding a ticket filter and a refresh interval, both exchanged as JSON, with the filter
 * also written to a Parcel as a single string.
 */
package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceRequest;

/**
 * Request carrying one optional ticket filter string, which may be null.
 */
@JsonType(jsonName = "SendEventAction")
public class SendEventAction extends ServiceRequest implements IServiceRequest {

    /**
     * Parcel.writeString accepts null and readString gives it back, so a null filter survives the
     * Parcel round trip.
     */
    private String ticketFilter;
    /**
     * Stays 0 until setRefreshInterval is called.
     */
    private long refreshInterval;

    public SendEventAction(Parcel in) {
        setTicketFilter(in.readString());
    }

    public SendEventAction() {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This is the only value in the parcel, so it must stay in step with the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getTicketFilter());
    }

    @JsonGetter(jsonKey = "ticketFilter")
    public String getTicketFilter() {
        return this.ticketFilter;
    }

    @JsonSetter(jsonKey = "ticketFilter")
    public void setTicketFilter(String ticketFilter) {
        this.ticketFilter = ticketFilter;
    }

    /**
     * Least age in ms the stored ticket list must reach before it is fetched again.
     */
    @JsonGetter(jsonKey = "refreshInterval")
    public long getRefreshInterval() {
        return this.refreshInterval;
    }

    @JsonSetter(jsonKey = "refreshInterval")
    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Rebuilds through the Parcel constructor, so the read order lives only there.
     */
    public static final Creator CREATOR = new Creator() {
        public SendEventAction createFromParcel(Parcel in) {
            return new SendEventAction(in);
        }

        public SendEventAction[] newArray(int size) {
            return new SendEventAction[size];
        }
    };

}
