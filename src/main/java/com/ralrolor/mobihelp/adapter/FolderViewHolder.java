package com.ralrolor.mobihelp.adapter;

import android.widget.TextView;

/**
 * Views of one folder row, kept as the row's tag.
 */
class FolderViewHolder {
	TextView nameView;
}
