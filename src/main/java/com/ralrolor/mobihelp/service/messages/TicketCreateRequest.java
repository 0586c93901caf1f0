package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

/**
 * Ticket details held as plain strings, any of which may be null.
 */
public class TicketCreateRequest implements IServiceRequest {

    private String description;
    private String subject;
    private String email;
    private String name;

    /**
     * Parcel order is subject, email, description, name, which differs from the field order.
     * writeToParcel uses the same order, so both must change together or values land in the wrong
     * fields.
     */
    public TicketCreateRequest(Parcel in) {
        setSubject(in.readString());
        setEmail(in.readString());
        setDescription(in.readString());
        setName(in.readString());
    }

    public TicketCreateRequest() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getSubject());
        out.writeString(getEmail());
        out.writeString(getDescription());
        out.writeString(getName());
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static final Creator CREATOR = new Creator() {
        public TicketCreateRequest createFromParcel(Parcel in) {
            return new TicketCreateRequest(in);
        }

        public TicketCreateRequest[] newArray(int size) {
            return new TicketCreateRequest[size];
        }
    };

}
