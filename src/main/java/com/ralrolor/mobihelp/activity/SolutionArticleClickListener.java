/*
 * Routes clicks on the support screen's conversations, contact-us and need-more-help entries. When
 * the app config reports support unavailable, a toast is shown and nothing opens. Need-more-help
 * finishes this list and relaunches the article list, passing setShowAll true when conversations
 * are disabled.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.ArticleListLauncher;
import com.ralrolor.mobihelp.config.MobihelpUtils;

class SolutionArticleClickListener implements View.OnClickListener {
    final SolutionArticleListActivity activity;

    SolutionArticleClickListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        if (activity.getAppConfig().isUnavailable()) {
            MobihelpUtils.showSupportDisabledToast(activity);
            return;
        }

        if (view.getId() == R.id.mobihelp_support_my_conversations_group) {
            Intent intent = new Intent(activity, TicketListActivity.class);
            activity.startActivity(intent);
        } else if (view.getId() == R.id.mobihelp_support_contact_us) {
            Intent intent = new Intent(activity, FeedbackActivity.class);
            if (activity.searchActive) {
                // The description is prefilled only while search is active, using the last text
                // recorded by SearchQueryListener.
                intent.putExtra("ticket_desc", activity.searchQuery);
            }
            activity.startActivity(intent);
        } else if (view.getId() == R.id.mobihelp_support_need_more_help) {
            activity.finish();
            new ArticleListLauncher(activity)
                    .setShowAll(activity.getAppConfig().isConversationsDisabled()).launch();
        }
    }
}
