/*
 * Binds each Conversation to a chat-bubble row in one of three looks: a centered review-request
 * bubble when the source is "11", a right-aligned user bubble with an optional image attachment
 * when isIncoming() is true, or a left-aligned agent bubble. Agent bodies go through linkifyBody,
 * which turns links to articles listed in solutionIds into SolutionLinkSpan objects.
 * Review-request rows share one ReviewRequestClickListener, and both helper classes reach back
 * into this adapter for its context.
 */
package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.e.image.ImageCache;
import com.ralrolor.mobihelp.e.image.ImageUtils;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter to populate the messages of a conversation in the list
 * 
 */
public class ConversationAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	final Context context;
	private final List conversations;
	private final ImageCache imageCache;
	private final int attachmentWidth;
	/**
	 * Compared against Long values parsed from link URLs, so matches only occur if it holds Long
	 * elements; null or empty disables all rewriting.
	 */
	private final Set solutionIds;
	/**
	 * Takes up to 20 leading digits of a URL's last path segment, e.g. "123-reset-password" yields
	 * "123".
	 */
	private static final Pattern articleIdPattern = Pattern
			.compile("^\\d{1,20}");
	/**
	 * A single listener instance is shared by every review-request row.
	 */
	OnClickListener clickListener = new ReviewRequestClickListener(this);

	public ConversationAdapter(Context context, List conversations,
			ImageCache imageCache, Set solutionIds) {
		this.context = context;
		this.conversations = conversations;
		this.solutionIds = solutionIds;
		this.inflater = LayoutInflater.from(context);
		this.imageCache = imageCache;
		// Computed once and used both as the image size and as the bubble width for rows with
		// attachments.
		this.attachmentWidth = ImageUtils.getImageMaxDimension(context);
	}

	@Override
	public int getCount() {
		if (conversations != null) {
			return conversations.size();
		} else {
			return 0;
		}
	}

	@Override
	public Conversation getItem(int position) {
		if (conversations != null) {
			return (Conversation) conversations.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are never selectable as list items; the only interactions are the click listener and
	 * link spans on the message text.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationViewHolder holder;
		if (convertView == null) {
			holder = new ConversationViewHolder();
			convertView = inflater.inflate(
					R.layout.mobihelp_listitem_conversation, parent, false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.mobihelp_conversion_listitem_name);
			holder.messageView = (TextView) convertView
					.findViewById(R.id.mobihelp_conversion_listitem_message);
			holder.wrapper = (RelativeLayout) convertView
					.findViewById(R.id.mobihelp_conversion_listitem_wrapper);
			holder.messageWrapper = (LinearLayout) convertView
					.findViewById(R.id.mobihelp_conversion_listitem_message_wrapper);
			holder.statusTextView = (TextView) convertView
					.findViewById(R.id.mobihelp_conversion_listitem_status_text);
			holder.attachmentImage = (ImageView) convertView
					.findViewById(R.id.mobihelp_conversation_listitem_attachment_image);
			convertView.setTag(holder);
		} else {
			holder = (ConversationViewHolder) convertView.getTag();
		}
		Conversation conversation = (Conversation) conversations.get(position);
		boolean isMobile = conversation.isIncoming();
		boolean isPending = conversation.isPending();
		String body = conversation.getBody();
		String source = conversation.getSource();
		LayoutParams layoutParams = (LayoutParams) holder.messageWrapper
				.getLayoutParams();
		holder.statusTextView.setTextColor(context.getResources().getColor(
				R.color.mobihelp_conversation_review_request_text));
		// Recycled rows keep whatever an earlier binding set, so width, minimum width and
		// attachment visibility are reset here before a branch applies its own values.
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		holder.messageWrapper.setLayoutParams(layoutParams);
		holder.messageView.setMinWidth(MobihelpUtils.dpToPx(context, 80));
		holder.attachmentImage.setVisibility(View.GONE);
		// Review-request rows ignore the body and pending flag and show a fixed label with the
		// mobihelp_ic_playstore drawable.
		if (source.equals("11")) {
			holder.messageView.setOnClickListener(clickListener);
			holder.messageView
					.setText(R.string.mobihelp_label_request_review);
			holder.messageView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.mobihelp_ic_playstore, 0, 0, 0);
			holder.messageView.setGravity(Gravity.CENTER);
			holder.messageView.setTextColor(context.getResources().getColor(
					R.color.mobihelp_conversation_review_request_text));
			holder.messageWrapper
					.setBackgroundResource(R.drawable.mobihelp_chat_bubble_review_bg);
			holder.wrapper.setGravity(Gravity.CENTER);
			holder.nameView.setVisibility(View.GONE);
			holder.statusTextView.setText(getStatusText(position));
			holder.statusTextView.setGravity(Gravity.RIGHT);
		} else {
			// Clears any listener and drawable left over from a review-request binding on this
			// recycled view.
			holder.messageView.setOnClickListener(null);
			holder.messageView.setText(body);
			holder.messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					0);
			// Pending messages show the pending label instead of the time-ago text.
			if (isPending) {
				holder.statusTextView
						.setText(R.string.mobihelp_message_pending);
			} else {
				holder.statusTextView.setText(getStatusText(position));
			}
			if (isMobile) {
				// mobile message
				holder.nameView.setVisibility(View.GONE);
				holder.messageView.setTextColor(context.getResources()
						.getColor(R.color.mobihelp_conversation_user_text));
				holder.messageView.setGravity(Gravity.CENTER_VERTICAL);
				holder.statusTextView.setGravity(Gravity.RIGHT);
				holder.wrapper.setGravity(Gravity.RIGHT);
				holder.messageWrapper.setGravity(Gravity.RIGHT);
				holder.messageWrapper
						.setBackgroundResource(R.drawable.mobihelp_chat_bubble_user);
				String attachment = conversation.getAttachments();
				// Shown only when the path names an existing file; the bubble then takes
				// attachmentWidth and the 80dp minimum drops to 1 so the image sets the width.
				if (attachment != null && new File(attachment).exists()) {
					holder.attachmentImage.setVisibility(View.VISIBLE);
					ImageUtils.display(context, imageCache,
							holder.attachmentImage, attachment,
							attachmentWidth);
					layoutParams.width = attachmentWidth;
					holder.messageView.setMinWidth(1);
					holder.messageWrapper.setLayoutParams(layoutParams);
				}
			} else {
				// agent message
				linkifyBody(holder.messageView, body);
				holder.messageWrapper
						.setBackgroundResource(R.drawable.mobihelp_chat_bubble_agent);
				holder.messageView.setTextColor(context.getResources()
						.getColor(R.color.mobihelp_conversation_agent_text));
				holder.messageView.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				holder.wrapper.setGravity(Gravity.LEFT);
				holder.statusTextView.setGravity(Gravity.LEFT);
				holder.nameView.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	private String getStatusText(int position) {
		String createdAt = ((Conversation) conversations.get(position))
				.getCreatedAt();
		// Null timestamps, or ones of five characters or fewer, give an empty status instead of
		// being passed to getTimeAgo.
		if (createdAt == null || createdAt.length() <= 5) {
			return "";
		}
		return MobihelpUtils.getTimeAgo(context, createdAt);
	}

	// Replaces links to known solution articles with an in-app link
	private void linkifyBody(TextView textView, String body) {
		String solutionText = context
				.getString(R.string.mobihelp_label_view_solution);
		// The SPANNABLE buffer lets Linkify attach URLSpans directly to the view's text.
		textView.setText(body, BufferType.SPANNABLE);
		// Only web URLs are linked; when none are found the text set on the line above is left as
		// is.
		boolean linkFound = Linkify.addLinks(textView, Linkify.WEB_URLS);
		if (linkFound) {
			// Works on a copy because replacing link text changes its length before the final
			// setText.
			SpannableStringBuilder spannable = new SpannableStringBuilder(
					textView.getText());
			URLSpan[] urls = spannable.getSpans(0, spannable.length(),
					URLSpan.class);
			for (URLSpan span : urls) {
				String url = span.getURL();
				// Links outside the solutions-article path keep their ordinary URLSpan.
				if (url.contains("/support/solutions/articles/")) {
					if (solutionIds != null && solutionIds.size() > 0) {
						// Positions are read from the builder for each span, so they already
						// reflect shifts caused by earlier replacements in this loop.
						int start = spannable.getSpanStart(span);
						int end = spannable.getSpanEnd(span);
						int flags = spannable.getSpanFlags(span);
						Uri uri = Uri.parse(url);
						Matcher matcher = articleIdPattern.matcher(uri
								.getLastPathSegment());
						if (matcher.find()) {
							String solutionId = matcher.group();
							// E.g. a URL ending in /support/solutions/articles/123-reset-password
							// gives id 123; if solutionIds holds 123L, the link text becomes the
							// view-solution label and its span opens article 123.
							if (solutionIds.contains(Long
									.parseLong(solutionId))) {
								spannable.removeSpan(span);
								spannable.replace(start, end, solutionText);
								// The label length differs from the URL's, so the new end is start
								// plus the label length, e.g. start 10 with a 13-character label
								// gives 23.
								end = start + solutionText.length();
								spannable.setSpan(
										createSolutionSpan(solutionId), start,
										end, flags);
							}
						}
					}
				}
			}
			// Set back only when Linkify found links, so unmatched URLs stay as Linkify made them.
			textView.setText(spannable);
		}
	}

	/**
	 * Each span keeps this adapter so that the adapter's context is used when the span is clicked.
	 */
	private ClickableSpan createSolutionSpan(String articleId) {
		return new SolutionLinkSpan(this, articleId);
	}
}
