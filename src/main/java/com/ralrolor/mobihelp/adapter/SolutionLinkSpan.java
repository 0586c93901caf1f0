/*
 * Clickable span placed over in-app solution links by ConversationAdapter; a click opens
 * SolutionArticleActivity with the article id passed as the "articleId" extra.
 */
package com.ralrolor.mobihelp.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.ralrolor.mobihelp.activity.SolutionArticleActivity;

class SolutionLinkSpan extends ClickableSpan {
	final String articleId;
	final ConversationAdapter adapter;

	SolutionLinkSpan(ConversationAdapter adapter, String articleId) {
		this.adapter = adapter;
		this.articleId = articleId;
	}

	@Override
	public void onClick(View widget) {
		try {
			Intent intent = new Intent(adapter.context,
					SolutionArticleActivity.class);
			intent.putExtra("articleId", articleId);
			adapter.context.startActivity(intent);
		} catch (ActivityNotFoundException exp) {
			Toast.makeText(adapter.context,
					"Sorry. Couldn't process this link", Toast.LENGTH_LONG)
					.show();
		}
	}
}
