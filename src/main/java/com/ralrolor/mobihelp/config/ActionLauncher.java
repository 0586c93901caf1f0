/*
 * Wraps a status code, a message and optional JSON data in an ArticleVotedResult. It stores that
 * result in an Intent under the extra "MobihelpServiceResult" and broadcasts it through the local
 * broadcast manager. Error sends use code -1 and success sends use code 0. The resource variant
 * looks up the string and sends it as an error with no data.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.message.ArticleVotedResult;

import org.json.JSONObject;

public class ActionLauncher {

	public static void sendErrorBroadcast(Context context, String action,
			String message, JSONObject data) {
		sendBroadcastWithCode(context, action, message, -1, data);
	}

	public static void sendBroadcastFromResource(Context context,
			String action, int stringId) {
		sendErrorBroadcast(context, action, context.getString(stringId), null);
	}

	public static void sendSuccessBroadcast(Context context, String action,
			String message, JSONObject data) {
		sendBroadcastWithCode(context, action, message, 0, data);
	}

	public static void sendBroadcastWithCode(Context context, String action,
			String message, int resultCode, JSONObject data) {
		Intent broadcastIntent = new Intent(action);
		ArticleVotedResult result = new ArticleVotedResult();
		result.setStatus(resultCode);
		result.setMessage(message);
		// With null data, setData is skipped, so this method adds no data to the result.
		if (data != null) {
			result.setData(data);
		}
		MessageStore.putExtra(broadcastIntent, "MobihelpServiceResult",
				result);
		getBroadcastManager(context).sendBroadcast(broadcastIntent);
	}

	public static LocalBroadcastManager getBroadcastManager(Context context) {
		// The application context is used so every caller reaches the same manager, whatever
		// Context it passes in.
		return LocalBroadcastManager.getInstance(context.getApplicationContext());
	}

}
