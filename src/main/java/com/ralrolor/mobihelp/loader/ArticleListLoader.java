/*
 * Turns the store's folders-with-articles rows into Folder objects, each with a Category built
 * from the same row. StoreLoader reloads the list when the folders or articles URI is notified.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the folders that hold articles, each with its category, ordered by category then folder
 * position, so folders of one category come together.
 */
public class ArticleListLoader extends StoreLoader<List<Folder>> {

	public ArticleListLoader(Context context) {
		super(context, ArticleStore.foldersUri, ArticleStore.articlesUri);
	}

	@Override
	public List<Folder> loadInBackground() {
		List<Folder> folders = new ArrayList<Folder>();
		// Row order comes from the store's query, and the loop keeps it.
		Cursor cursor = new ArticleStore(getContext()).queryFoldersWithArticles();
		try {
			while (cursor.moveToNext()) {
				// Each row builds a new Category, so folders of one category hold equal but
				// separate objects.
				Category category = new Category()
						.setId(cursor.getString(cursor.getColumnIndex("category_id")))
						.setName(cursor.getString(cursor.getColumnIndex("category_name")));
				folders.add(new Folder()
						.setId(cursor.getString(cursor.getColumnIndex("_id")))
						.setName(cursor.getString(cursor.getColumnIndex("folder_name")))
						.setPosition(cursor.getString(cursor.getColumnIndex("position")))
						.setCategory(category));
			}
		} finally {
			// The cursor is closed here, so the result holds only plain objects and StoreLoader
			// has no cursor to release.
			cursor.close();
		}
		// When no folder has articles, the result is an empty list, not null.
		return folders;
	}
}
