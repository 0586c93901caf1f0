/*
 * Sends an up or down vote for one help article to the server, and records it in the local vote
 * store, keyed by article id, only when the server reports success. The vote is sent as a PUT to a
 * URL that ends in thumbs_up or thumbs_down. If the article id is missing or the device is
 * offline, the handler returns without logging any event.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.ArticleVoteStore;
import com.ralrolor.mobihelp.config.HttpMethod;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.ArticleVote;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleVoteAction extends BaseHandler {

	@Override
	public void handle(ServiceRequest request) {
		ArticleVote req = (ArticleVote) request;
		String articleId = req.getArticleId();
		boolean isVoteUp = req.isUpvote();
		try {
			// A null or empty id, or no network, ends the call before any request is built, and
			// nothing is logged.
			if (articleId == null || articleId.isEmpty()
					|| !MobihelpUtils.isNetworkConnected(getContext(), false)) {
				return;
			}
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder
					.append("mobihelp/articles/")
					.append(articleId)
					.append(isVoteUp ? "/thumbs_up?format=json&pt=android&sv=1.5.5" : "/thumbs_down?format=json&pt=android&sv=1.5.5");
			ApiRequest voteRequest = new ApiRequest(urlBuilder.toString());
			voteRequest.addAppAuth();
			// App credentials are always attached; user credentials are attached only when an API
			// key is stored.
			if (!getPreferences().getApiKey().isEmpty()) {
				voteRequest.addUserAuth();
			}
			ApiResponse response = ApiClient.INSTANCE.execute(voteRequest, HttpMethod.PUT);
			// An invalid or config-invalid response is dropped with no event, and a body without a
			// "success" key throws JSONException, which is only logged below.
			if (response.isValid() && !response.isConfigInvalid()) {
				JSONObject data = response.getJsonObject();
				if (data.getBoolean("success")) {
					ArticleVoteStore voteStore = new ArticleVoteStore(
							getContext());
					voteStore.putBoolean(articleId, isVoteUp);
					logEventSimple("com.ralrolor.mobihelp.actions.ArticleVotedAction","Vote sent Sucessfully");
				} else {
					logFailure("com.ralrolor.mobihelp.actions.ArticleVotedAction","Vote Failed");
				}
			}
		} catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	@Override
	public void initialize() {
		
	}

}
