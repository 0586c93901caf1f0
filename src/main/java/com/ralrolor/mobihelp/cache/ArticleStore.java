/*
 * Caches help-center categories, folders, articles and their tags in the shared SQLite database,
 * and reads them back as cursors or lists of IDs. Each writer compiles one INSERT OR REPLACE
 * statement and runs it inside a transaction, so saving an existing _id overwrites that row.
 * Folders reference categories and articles reference folders, and SchemaHelper turns foreign key
 * checks on. A category must therefore be saved before its folders, and a folder before its
 * articles. Both tag lookups build their IN clause with buildTagWhereClause. Saving articles does
 * not notify observers; notifyArticlesChanged signals articlesUri on its own.
 */
package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.model.ItemType;
import com.ralrolor.mobihelp.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class ArticleStore extends CacheDatabase {
	
	public ArticleStore(Context context) {
		super(context);
		// The application context is kept for content-resolver notifications, so the store never
		// holds an Activity.
		mContext = context.getApplicationContext();
	}

	private static final String[] ARTICLE_COLUMNS = new String[] { "_id",
		"folder_id", "title", "description" };

	private static final String[] CATEGORY_COLUMNS = new String[] { "_id",
		"category_name" };

	private Context mContext;
	
	public static final Uri articlesUri = 
        Uri.parse("sqlite://com.ralrolor.mobihelp.model/articles");

	public static final Uri foldersUri = 
			Uri.parse("sqlite://com.ralrolor.mobihelp.model/folders");

	public void clearArticleData()
	{
		// Children are deleted before parents, articles then folders then categories, because
		// enforced foreign keys would block deleting a row that is still referenced. The four
		// deletes do not share one transaction.
		getDatabase().delete("articles",null,null);
		getDatabase().delete("folders",null,null);
		getDatabase().delete("categories",null,null);
		getDatabase().delete("tags", null, null);
	}

	public Cursor queryFoldersWithArticles(){
		  // The inner join with articles drops folders that have no articles. DISTINCT collapses
		  // the one row per article back to one row per folder, and rows are ordered by category
		  // position, then folder position.
		  return getDatabase().rawQuery(
				  "SELECT DISTINCT folders.*,categories.category_name FROM categories"
				  + " JOIN folders ON folders.category_id = categories._id"
				  + " JOIN articles ON folders._id = articles.folder_id"
				  + " ORDER BY categories.position,folders.position", null);
	}
	
	/**
	 * Given a list of tags, returns IDs of items tagged with
	 * those tags.
	 *
	 * @param tags - a list of tags to search.
	 * @return list of item IDs.
	 */
	public List getItemIdsByTags(final List tags) {
		List itemIds = new ArrayList();
		if (tags != null && tags.size() != 0) {
			final String[] columns = { "item_id" };

			/* Build the where clause. */
			final String selection = buildTagWhereClause(tags);
			// The query does not filter by item_type, so it returns IDs of any item type, once for
			// each matching tag row. The list is empty for null or empty tags.
			final Cursor cursor = getDatabase().query("tags",
					columns, selection, null, null, null, null);

			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) {
					do {
						itemIds.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return itemIds;
	}
	
	/**
	 * Given a list of tags, returns articles tagged with
	 * those tags.
	 *
	 * @param tags - a list of tags to search.
	 * @return Cursor for the articles.
	 */
	public Cursor queryArticlesByTags(final List tags) {
		// Stays null for null or empty tags, so a caller must check for null before using the
		// cursor.
		Cursor result = null;
		if (tags != null && tags.size() != 0) {
			/* Build the where clause. */
			final String selection = buildTagWhereClause(tags);

			// DISTINCT is needed because an article with several matching tags joins to several
			// tag rows. The join keeps only tags whose item_type is the ARTICLE value.
			StringBuilder query = new StringBuilder()
							.append("SELECT DISTINCT ")
					.append("articles").append(".*").append(" FROM ")
					.append("articles")
					.append(" JOIN ")
					.append("tags")
					.append(" ON (")
					.append("articles").append(".").append("_id").append(" = ")
					.append("tags").append(".").append("item_id").append(" AND ")
					.append("tags").append(".").append("item_type").append(" = ")
					.append(ItemType.ARTICLE.getValue()).append(")")
					.append(" WHERE ")
					.append(selection);
			result = getDatabase().rawQuery(query.toString(), null);
		}
		return result;
	}
	
	/**
	 * Builds a where clause with the given tags
	 *
	 * <p>
	 * Escapes the tags for SQL injection
	 * </p>
	 *
	 * @param tags - tags for the where clause.
	 * @return the WHERE clause, or null when there are no tags.
	 */
	private static String buildTagWhereClause(final List tags) {
		// create a comma separated list of tags
		StringBuilder selection = null;

		if (tags != null && tags.size() != 0) {
			selection = new StringBuilder();
			selection.append("tags").append(".").append("tag_name")
					.append(" IN (");

			// Each element is cast to String, so a non-String throws ClassCastException. It is
			// lower-cased and wrapped in double quotes, with any inner double quote doubled. For
			// example, [Login, a"b] yields tags.tag_name IN ("login","a""b").
			for (int x = 0, len = tags.size(); x < len; x++) {
				selection.append("\"")
						.append(((String) tags.get(x)).toLowerCase().replace("\"", "\"\""))
						.append("\",");
			}

			// Remove the last comma
			// Trims the trailing comma left by the loop before the list is closed.
			selection = new StringBuilder(selection.substring(0, selection.length() - 1));

			selection = new StringBuilder(selection.toString().concat(")"));
		}
		return selection == null ? null : selection.toString();
	}
	
	public Cursor queryAllArticles() {
		return getDatabase().query("articles", ARTICLE_COLUMNS,
				null, null, null, null, null);
	}
	
	public Cursor queryArticlesByFolder(String folderId) {
	    // Rows come back sorted by their saved position within the folder.
	    return getDatabase().query("articles", ARTICLE_COLUMNS, "folder_id=?", 
	        new String[]{folderId}, null,null,"position");
	 }
	
	public Cursor queryArticleIds() {
		return getDatabase().query("articles", 
				new String[] { "_id" }, null, null, null,null,null);
	}
	
	public Cursor queryArticleById(String articleId) {
		return getDatabase().query("articles", ARTICLE_COLUMNS, "_id=?", 
				new String[]{articleId}, null,null,null);
	}

	public void saveArticles(List articles){
		
		// INSERT OR REPLACE overwrites any row with the same _id. Position is bound as text and
		// stored through the column's INTEGER affinity.
		SQLiteStatement articleInsertCommand = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO articles(_id,folder_id,title,description,position) VALUES (?,?,?,?,?);");

		// All articles go in one transaction. An exception, such as bindString rejecting a null
		// field, skips setTransactionSuccessful and rolls back the whole batch. Each folder_id
		// must already exist in folders.
		getDatabase().beginTransaction();
		try {
			for( int i = 0 ; i < articles.size() ; i++ ) {
				Article article = (Article) articles.get(i);

				articleInsertCommand.clearBindings();
				articleInsertCommand.bindString( 1 , article.getId() );
				articleInsertCommand.bindString( 2 , article.getFolderId() );
				articleInsertCommand.bindString( 3 , article.getTitle() );
				articleInsertCommand.bindString( 4 , article.getDescription() );
				articleInsertCommand.bindString( 5 , Integer.toString(article.getPosition()) );

				articleInsertCommand.execute();
			}

			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			articleInsertCommand.close();
		}
	}
	
	public void notifyArticlesChanged(){
		// saveArticles does not notify, so observers of articlesUri learn of changes only when
		// this runs.
		mContext.getContentResolver().notifyChange(articlesUri, null);
	}

    public void saveTags(final List tags) {
        // Null or empty input returns before any statement is compiled or any transaction is
        // opened.
        if (tags == null || tags.size() == 0) {
            return ;
        }
        SQLiteStatement tagInsertCommand = getDatabase().compileStatement(
                "INSERT OR REPLACE INTO tags(item_id,item_type,tag_name) VALUES (?,?,?);");
        getDatabase().beginTransaction();
        try {
            for( int i = 0 ; i < tags.size() ; i++ ) {
                Tag tag = (Tag) tags.get(i);
                tagInsertCommand.clearBindings();
                tagInsertCommand.bindString(1, tag.getItemId());
                // Stores the enum's integer value, which is the value queryArticlesByTags matches
                // on item_type.
                tagInsertCommand.bindString(2, Integer.toString(tag.getItemType().getValue()));
                tagInsertCommand.bindString(3, tag.getTagName());
                tagInsertCommand.execute();
            }
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
            tagInsertCommand.close();
        }
    }
	
	public void saveCategory(Category category){
		// Writes one row in its own transaction, replacing any category with the same _id.
		SQLiteStatement categoryInsertCommand = getDatabase().compileStatement(
				 "INSERT OR REPLACE INTO categories (_id,category_name,position) VALUES (?,?,?);");
		getDatabase().beginTransaction();
		try {
			categoryInsertCommand.clearBindings();
			categoryInsertCommand.bindString(1, category.getId());
			categoryInsertCommand.bindString(2, category.getName());
			categoryInsertCommand.bindString(3, category.getPosition());
			categoryInsertCommand.execute();

			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			categoryInsertCommand.close();
		}
	}
	
	public void saveFolder(Folder folder){
		SQLiteStatement folderInsertCommand = getDatabase().compileStatement(
				 "INSERT OR REPLACE INTO folders(_id,folder_name,position,category_id) VALUES (?,?,?,?);");
		getDatabase().beginTransaction();
		try {
			folderInsertCommand.clearBindings();
			folderInsertCommand.bindString(1 , folder.getId() );
			folderInsertCommand.bindString(2 , folder.getName() );
			folderInsertCommand.bindString(3 , folder.getPosition() );
			// The category must already be saved, because category_id references categories. A
			// null category throws NullPointerException here, and the transaction rolls back.
			folderInsertCommand.bindString(4 , folder.getCategory().getId() );
			folderInsertCommand.execute();

			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			folderInsertCommand.close();
		}
	}
	
}
