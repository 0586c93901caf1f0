package com.ralrolor.mobihelp.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of one message row, kept as the row's tag.
 */
class ConversationViewHolder {
	TextView nameView;
	TextView messageView;
	RelativeLayout wrapper;
	LinearLayout messageWrapper;
	TextView statusTextView;
	ImageView attachmentImage;
}
