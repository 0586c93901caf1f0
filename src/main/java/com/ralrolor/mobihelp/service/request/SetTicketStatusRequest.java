/*
 * Request naming one ticket by id, exchanged as JSON under ticketId and through a Parcel as one
 * string, from which CREATOR rebuilds it.
 */
package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceRequest;

/**
 * Request carrying one ticket id; the parcel holds only that string, possibly null.
 */
@JsonType(jsonName = "SetTicketStatusRequest")
public class SetTicketStatusRequest extends ServiceRequest implements IServiceRequest {

    /**
     * May be null; Parcel.writeString and readString keep a null id as null.
     */
    private String ticketId;

    /**
     * Reads the id with readString to match the single writeString in writeToParcel; a new field
     * has to be added at the same position in both.
     */
    public SetTicketStatusRequest(Parcel in) {
        setTicketId(in.readString());
    }

    public SetTicketStatusRequest() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must write exactly what the Parcel constructor reads: one string.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getTicketId());
    }

    @JsonGetter(jsonKey = "ticketId")
    public String getTicketId() {
        return this.ticketId;
    }

    @JsonSetter(jsonKey = "ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public static final Creator CREATOR = new Creator() {
        public SetTicketStatusRequest createFromParcel(Parcel in) {
            return new SetTicketStatusRequest(in);
        }

        public SetTicketStatusRequest[] newArray(int size) {
            return new SetTicketStatusRequest[size];
        }
    };

}
