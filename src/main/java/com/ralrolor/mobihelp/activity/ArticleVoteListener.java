/*
 * Handles both vote buttons. A click builds an ArticleVote for the shown article, which counts as
 * an upvote only when the clicked view is the upvote button, queues it through MessageStore and
 * then hides the voting view.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.ArticleVote;

class ArticleVoteListener implements View.OnClickListener {
	final SolutionArticleActivity activity;

	ArticleVoteListener(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		ArticleVote vote = new ArticleVote();
		vote.setArticleId(this.activity.articleId);
		vote.setUpvote(view.getId() == R.id.mobihelp_upvote);

		MessageStore.enqueue(this.activity, vote);

		this.activity.hideVotingView();
	}
}
