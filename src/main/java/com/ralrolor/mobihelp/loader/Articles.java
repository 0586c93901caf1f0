/*
 * A helper with no instances that copies each row of an article cursor into an Article, in cursor
 * order, and closes the cursor once it has been read.
 */
package com.ralrolor.mobihelp.loader;

import android.database.Cursor;

import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads article rows (_id, folder_id, title, description) into Articles and closes the cursor.
 */
final class Articles {

	private Articles() {
	}

	static List<Article> fromCursor(Cursor cursor) {
		List<Article> articles = new ArrayList<Article>();
		// A null cursor gives an empty list. ArticleSearchLoader relies on this when there are no
		// tags.
		if (cursor == null) {
			return articles;
		}
		try {
			while (cursor.moveToNext()) {
				articles.add(new Article()
						.setId(cursor.getString(cursor.getColumnIndex("_id")))
						.setFolderId(cursor.getString(cursor.getColumnIndex("folder_id")))
						.setTitle(cursor.getString(cursor.getColumnIndex("title")))
						.setDescription(cursor.getString(cursor.getColumnIndex("description"))));
			}
		} finally {
			// The cursor is closed even if a column read fails, so callers must not use it
			// afterwards.
			cursor.close();
		}
		return articles;
	}
}
