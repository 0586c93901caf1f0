/*
 * Records article votes in a JSON object that maps each article id to true for an up vote or false
 * for a down vote, saved through AppConfig. Both the AppConfig and the data object are static, so
 * all instances share the config from the most recent construction.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleVoteStore {
	private static AppConfig store;
	public static JSONObject data;
	
    public ArticleVoteStore(Context context) {
    	store = new AppConfig(context);
    }

	public void putBoolean(String articleId, boolean isVoteUp) {
		if ( store != null )
			data = store.getVotedArticles();
		try {
			data.put(articleId, isVoteUp);
		} catch ( JSONException e ) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		store.setVotedArticles(data);
    }
    
	public boolean containsKey(String articleId) {
		return store.getVotedArticles().has(articleId);	
	}
}
