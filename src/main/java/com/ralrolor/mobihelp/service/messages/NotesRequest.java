/*
 * Carries a user's id, name, email and free-text note as a Parcelable request. The Parcel
 * constructor reads fields in the same order that writeToParcel writes them, so both sides must
 * change together. CREATOR rebuilds instances through that constructor.
 */
package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

public class NotesRequest implements IServiceRequest {

    private String userId;
    private String userName;
    private String email;
    /**
     * Defaults to empty so a request built with the no-arg constructor has a non-null note, while
     * the other three fields start as null.
     */
    private String note = "";

    /**
     * Reads in the fixed order id, name, email, note. Reordering either this constructor or
     * writeToParcel would put values into the wrong fields.
     */
    public NotesRequest(Parcel in) {
        setUserId(in.readString());
        setUserName(in.readString());
        setEmail(in.readString());
        setNote(in.readString());
    }

    public NotesRequest() {
        // nothing to do
    }

    /**
     * Zero, because no file descriptors are carried.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getUserId());
        out.writeString(getUserName());
        out.writeString(getEmail());
        out.writeString(getNote());
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and newArray
     * allocates an empty typed array.
     */
    public static final Creator CREATOR = new Creator() {
        public NotesRequest createFromParcel(Parcel in) {
            return new NotesRequest(in);
        }

        public NotesRequest[] newArray(int size) {
            return new NotesRequest[size];
        }
    };

}
