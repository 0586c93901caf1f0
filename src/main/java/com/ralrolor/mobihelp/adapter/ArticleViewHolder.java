package com.ralrolor.mobihelp.adapter;

import android.widget.TextView;

/**
 * Views of one article row, kept as the row's tag.
 */
class ArticleViewHolder {
	TextView titleView;
}
