/*
 * Carries app credentials, a domain and a settings object to the setup step, either as a Parcel or
 * as JSON with the settings sent as text. The MobihelpConfig constructor fills the settings.
 * Authenticator.authenticate later stores the credentials and merges the server's config into this
 * same object, replacing any keys it shares with these settings.
 */
package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;
import com.ralrolor.mobihelp.service.messages.IServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the app id, app secret, domain and a JSON map of settings taken from MobihelpConfig.
 */
@JsonType(jsonName = "SetupRequest")
public class SetupRequest extends ServiceRequest implements IServiceRequest {

    private String appId;
    private String appSecret;
    private String domain;
    /**
     * Starts empty so that getConfig, getConfigText and writeToParcel work even when no settings
     * were given; setConfig(null) would undo that.
     */
    private JSONObject config = new JSONObject();

    /**
     * Read order must match writeToParcel: app id, secret, domain, then config as JSON text.
     */
    public SetupRequest(Parcel in) {
        setAppId(in.readString());
        setAppSecret(in.readString());
        setDomain(in.readString());
        try {
            // Malformed settings text is not an error here: the request goes on with an empty
            // settings object, dropping all three flags.
            setConfig(new JSONObject(in.readString()));
        } catch (JSONException e) {
            setConfig(new JSONObject());
        }
    }

    public SetupRequest() {
        // nothing to do
    }

    public SetupRequest(MobihelpConfig config) {
        setAppId(config.getAppId());
        setAppSecret(config.getAppSecret());
        setDomain(config.getDomain());
        // All three puts share one try, so if one throws, the puts after it are skipped and the
        // exception is only logged.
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

    @JsonGetter(jsonKey = "appId")
    public String getAppId() {
        return this.appId;
    }

    @JsonSetter(jsonKey = "appId")
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @JsonGetter(jsonKey = "appSecret")
    public String getAppSecret() {
        return this.appSecret;
    }

    @JsonSetter(jsonKey = "appSecret")
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @JsonGetter(jsonKey = "domain")
    public String getDomain() {
        return this.domain;
    }

    @JsonSetter(jsonKey = "domain")
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * The config travels as JSON text, since JsonMapper carries no raw JSONObject.
     */
    @JsonGetter(jsonKey = "config")
    public String getConfigText() {
        // Each call renders the current object, so changes made through getConfig show up in the
        // text.
        return getConfig().toString();
    }

    @JsonSetter(jsonKey = "config")
    public void setConfigText(String config) throws JSONException {
        // Unlike the Parcel constructor, malformed text here throws JSONException to the caller
        // instead of emptying the settings.
        setConfig(new JSONObject(config));
    }

    public static final Creator CREATOR = new Creator() {
        public SetupRequest createFromParcel(Parcel in) {
            return new SetupRequest(in);
        }

        public SetupRequest[] newArray(int size) {
            return new SetupRequest[size];
        }
    };
}
