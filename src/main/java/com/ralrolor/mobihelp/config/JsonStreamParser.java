/*
 * Turns a UTF-8 JSON stream into org.json values by walking it with android.util.JsonReader.
 * getParsedValue starts readValue, which peeks the next token and either returns a scalar or
 * recurses through readArray and readObject for containers. Parsing is lazy and happens on the
 * first call. I/O errors are logged and yield whatever was built so far rather than being thrown.
 */
package com.ralrolor.mobihelp.config;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonStreamParser {
	private JsonReader reader;
	private Object parsedValue;

	public JsonStreamParser(InputStream in) {
		try {
			// If UTF-8 is rejected, the reader stays null and getParsedValue returns null.
			reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	/**
	 * A non-null result is kept, so later calls return it without touching the stream.
	 */
	public Object getParsedValue() {
		if (parsedValue == null && reader != null) {
			parsedValue = readValue(reader);
		}

		return parsedValue;
	}

	/**
	 * An IOException mid-array is logged, and the elements read so far are returned.
	 */
	private JSONArray readArray(JsonReader reader) {
		JSONArray array = new JSONArray();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				array.put(readValue(reader));
			}
			reader.endArray();
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return array;
	}

	/**
	 * A token not matched below, such as END_DOCUMENT, is left unconsumed and gives null. A JSON
	 * null is consumed and also gives null.
	 */
	private Object readValue(JsonReader reader) {
		try {
			JsonToken token = reader.peek();
			if (JsonToken.BEGIN_ARRAY.equals(token)) {
				return readArray(reader);
			} else if (JsonToken.BEGIN_OBJECT.equals(token)) {
				return readObject(reader);
			} else if (JsonToken.BOOLEAN.equals(token)) {
				return reader.nextBoolean();
			} else if (JsonToken.NUMBER.equals(token)) {
				// Numbers come back as Long; one that no Long holds exactly, such as a price or a
				// rating with a fraction, is left unread by nextLong() and comes back as Double.
				try {
					return reader.nextLong();
				} catch (NumberFormatException e) {
					return reader.nextDouble();
				}
			} else if (JsonToken.STRING.equals(token)) {
				return reader.nextString();
			} else if (JsonToken.NULL.equals(token)) {
				reader.nextNull();
			}
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return null;
	}

	private JSONObject readObject(JsonReader reader) {
		JSONObject jsonObject = new JSONObject();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				// A null value from readValue makes JSONObject.put remove the key, so members
				// whose value is JSON null are left out of the result.
				jsonObject.put(reader.nextName(), readValue(reader));
			}
			reader.endObject();
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return jsonObject;
	}
}
