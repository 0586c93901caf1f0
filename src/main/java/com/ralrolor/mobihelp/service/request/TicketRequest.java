/*
 * Carries the details of a new ticket as JSON, one key per field, and as a Parcel of four strings
 * written and read in the same order.
 */
package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceRequest;

/**
 * Ticket details held as plain strings, any of which may be null.
 */
@JsonType(jsonName = "TicketRequest")
public class TicketRequest extends ServiceRequest implements IServiceRequest {

    private String description;
    private String subject;
    private String email;
    /**
     * Exchanged under the JSON key name but reached through getUsername and setUsername.
     */
    private String name;
    private String attachmentPath;

    /**
     * Parcel order is subject, email, description, name, which differs from the field order.
     * writeToParcel uses the same order, so both must change together or values land in the wrong
     * fields.
     */
    public TicketRequest(Parcel in) {
        setSubject(in.readString());
        setEmail(in.readString());
        setDescription(in.readString());
        // The fourth string is the name; setUsername stores it in the name field.
        setUsername(in.readString());
    }

    public TicketRequest() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null, and readString in the Parcel constructor returns it as null,
        // so unset fields survive the round trip.
        out.writeString(getSubject());
        out.writeString(getEmail());
        out.writeString(getDescription());
        out.writeString(getUsername());
    }

    @JsonGetter(jsonKey = "description")
    public String getDescription() {
        return this.description;
    }

    @JsonSetter(jsonKey = "description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonGetter(jsonKey = "subject")
    public String getSubject() {
        return this.subject;
    }

    @JsonSetter(jsonKey = "subject")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JsonGetter(jsonKey = "email")
    public String getEmail() {
        return email;
    }

    @JsonSetter(jsonKey = "email")
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The JSON key is name, so the method name has no effect on the mapped form.
     */
    @JsonGetter(jsonKey = "name")
    public String getUsername() {
        return name;
    }

    @JsonSetter(jsonKey = "name")
    public void setUsername(String name) {
        this.name = name;
    }

    @JsonGetter(jsonKey = "attachmentPath")
    public String getAttachmentPath() {
        return attachmentPath;
    }

    /**
     * A ticket carries one attachment; a later path replaces the earlier one.
     */
    @JsonSetter(jsonKey = "attachmentPath")
    public void addAttachment(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    /**
     * createFromParcel goes through the Parcel constructor, so the order above is the only one
     * that must stay in step with writeToParcel.
     */
    public static final Creator CREATOR = new Creator() {
        public TicketRequest createFromParcel(Parcel in) {
            return new TicketRequest(in);
        }

        public TicketRequest[] newArray(int size) {
            return new TicketRequest[size];
        }
    };

}
