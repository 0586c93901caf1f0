package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

/**
 * Request carrying one optional ticket filter string, which may be null.
 */
public class FetchTicketsRequest implements IServiceRequest {

    private String ticketFilter;

    public FetchTicketsRequest(Parcel in) {
        setTicketFilter(in.readString());
    }

    public FetchTicketsRequest() {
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

    public String getTicketFilter() {
        return this.ticketFilter;
    }

    public void setTicketFilter(String ticketFilter) {
        this.ticketFilter = ticketFilter;
    }

    public static final Creator CREATOR = new Creator() {
        public FetchTicketsRequest createFromParcel(Parcel in) {
            return new FetchTicketsRequest(in);
        }

        public FetchTicketsRequest[] newArray(int size) {
            return new FetchTicketsRequest[size];
        }
    };

}
