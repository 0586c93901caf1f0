/*
 * Holds the outcome of a vote and crosses two boundaries: as a Parcel, through the constructor and
 * writeToParcel, and as JSON, through the annotated getters and setters. Both forms carry status,
 * message and data, with data always travelling as JSON text.
 */
package com.ralrolor.mobihelp.service.message;

import android.os.Parcel;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response with a status code, a message and a JSON data object that starts out empty.
 */
@JsonType(jsonName = "ArticleVotedResult")
public class ArticleVotedResult implements IServiceResponse {

    private int statusCode;
    private String message;
    /**
     * Starts as an empty object, so getData returns null only after setData(null).
     */
    private JSONObject data = new JSONObject();

    /**
     * Reads in the order writeToParcel writes: status code, message, then data as JSON text.
     */
    public ArticleVotedResult(Parcel in) {
        setStatus(in.readInt());
        setMessage(in.readString());
        // A null data object, written as a null string, comes back empty, as unreadable text does.
        String data = in.readString();
        try {
            setData(data == null ? new JSONObject() : new JSONObject(data));
        } catch (JSONException e) {
            setData(new JSONObject());
        }
    }

    public ArticleVotedResult() {
        // Nothing to do
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Swapping or adding a write here shifts every later read in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getStatus());
        out.writeString(getMessage());
        // A null data object is written as a null string.
        if (getData() != null) {
            out.writeString(getData().toString());
        } else {
            out.writeString(null);
        }
    }

    @JsonGetter(jsonKey = "message")
    public String getMessage() {
        return message;
    }

    @JsonSetter(jsonKey = "message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonGetter(jsonKey = "status")
    public int getStatus() {
        return statusCode;
    }

    @JsonSetter(jsonKey = "status")
    public void setStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * The data travels as JSON text, since JsonMapper carries no raw JSONObject.
     */
    @JsonGetter(jsonKey = "data")
    public String getDataText() {
        return data == null ? null : data.toString();
    }

    @JsonSetter(jsonKey = "data")
    public void setDataText(String data) throws JSONException {
        setData(new JSONObject(data));
    }

    /**
     * Status 0 is what a success broadcast carries; failures carry -1.
     */
    public boolean isSuccess() {
        // Any non-zero status counts as failure, not only -1.
        return statusCode == 0;
    }

    /**
     * createFromParcel only defers to the Parcel constructor, so the read order is kept in a
     * single place.
     */
    public static final Creator CREATOR = new Creator() {
        public ArticleVotedResult createFromParcel(Parcel in) {
            return new ArticleVotedResult(in);
        }

        public ArticleVotedResult[] newArray(int size) {
            return new ArticleVotedResult[size];
        }
    };
}
