package com.ralrolor.mobihelp.service.messages;

import android.os.Parcel;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the app id, app secret, domain and a JSON map of settings taken from MobihelpConfig.
 */
public class InitializeRequest implements IServiceRequest {

    private String appId;
    private String appSecret;
    private String domain;
    private JSONObject config = new JSONObject();

    /**
     * Read order must match writeToParcel: app id, secret, domain, then config as JSON text.
     */
    public InitializeRequest(Parcel in) {
        setAppId(in.readString());
        setAppSecret(in.readString());
        setDomain(in.readString());
        try {
            setConfig(new JSONObject(in.readString()));
        } catch (JSONException e) {
            setConfig(new JSONObject());
        }
    }

    public InitializeRequest() {
        // nothing to do
    }

    public InitializeRequest(MobihelpConfig config) {
        setAppId(config.getAppId());
        setAppSecret(config.getAppSecret());
        setDomain(config.getDomain());
        try {
            // Only these three settings are copied from MobihelpConfig, and they are put in this
            // order.
            this.config.put("CONFIG_HIDE_FOOTER", config.isHideFooterRequested());
            this.config.put("LAUNCH_CONVERSATION_AFTER_TICKET_CREATION",
                    config.isLaunchConversationAfterTicketCreation());
            // getFeedbackType() must not return null here, since name() is called on it directly.
            this.config.put("FEEDBACK_TYPE", config.getFeedbackType().name());
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAppId());
        out.writeString(getAppSecret());
        out.writeString(getDomain());
        // config must be non-null here, because toString is called on it directly.
        out.writeString(getConfig().toString());
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public static final Creator CREATOR = new Creator() {
        public InitializeRequest createFromParcel(Parcel in) {
            return new InitializeRequest(in);
        }

        public InitializeRequest[] newArray(int size) {
            return new InitializeRequest[size];
        }
    };
}
