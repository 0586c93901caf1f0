package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response with a status code, a message and a JSON data object that starts out empty.
 */
public class GenericResponse implements IServiceResponse {

    private int statusCode;
    private String message;
    private JSONObject data = new JSONObject();

    /**
     * Reads in the order writeToParcel writes: status code, message, then data as JSON text.
     */
    public GenericResponse(Parcel in) {
        setStatusCode(in.readInt());
        setMessage(in.readString());
        try {
            setData(new JSONObject(in.readString()));
        } catch (JSONException e) {
            setData(new JSONObject());
        }
    }

    public GenericResponse() {
        // Nothing to do
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getStatusCode());
        out.writeString(getMessage());
        // A null data object is written as a null string.
        if (getData() != null) {
            out.writeString(getData().toString());
        } else {
            out.writeString(null);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public static final Creator CREATOR = new Creator() {
        public GenericResponse createFromParcel(Parcel in) {
            return new GenericResponse(in);
        }

        public GenericResponse[] newArray(int size) {
            return new GenericResponse[size];
        }
    };
}
