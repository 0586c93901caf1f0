/*
 * Pairs a crumb's text with the moment it was made. It converts to and from a JSON object with the
 * keys "time", in RFC 3339 form with the time of day, and "crumbText".
 */
package com.ralrolor.mobihelp.config;

import android.text.format.Time;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Breadcrumb  {

	private Time time;
	private String crumbText;

	public Breadcrumb(String crumb) {
		this.crumbText = crumb;
		this.time = new Time();
		this.time.setToNow();
	}

	public Breadcrumb(JSONObject crumb) {
		this.time = new Time();
		try {
			this.time.parse3339(crumb.getString("time"));
			this.crumbText = crumb.getString("crumbText");
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Failure to load bread crumbs", e);
		}
	}

	public JSONObject toJson() {
		JSONObject breadCrumb = new JSONObject();
		try {
			breadCrumb.put("time", this.time.format3339(false));
			breadCrumb.put("crumbText", this.crumbText);
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Failure creating JSON from breadcrumb", e);
		}
		return breadCrumb;
	}

}
