/*
 * Defines and migrates the MobiHelp.db schema through Android's SQLiteOpenHelper. onCreate builds
 * every table with IF NOT EXISTS. onUpgrade runs versioned migration steps and then calls onCreate
 * again, so any table the steps did not touch still gets created. onOpen turns on foreign key
 * checks, and clearTables empties every table in one transaction for CacheDatabase.clearAll.
 */
package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SchemaHelper extends SQLiteOpenHelper {

	/**
	 * A stored version below this value makes SQLiteOpenHelper call onUpgrade. A step with no case
	 * in migrate falls to its default branch and does nothing.
	 */
	private static final int DATABASE_VERSION = 5;

	final CacheDatabase owner;
	
	SchemaHelper( CacheDatabase owner, Context context ){
		super( context, "MobiHelp.db", null, DATABASE_VERSION);
		this.owner = owner;
	}
	
	public void onCreate( SQLiteDatabase db ){
		
		  db.execSQL("CREATE TABLE IF NOT EXISTS tickets(_id INTEGER PRIMARY KEY,user_id INTEGER not null,status TEXT not null,created_at DATE not null,updated_at DATE not null,subject TEXT not null,description TEXT not null,attachment_file_path TEXT)");
		  
		  db.execSQL("CREATE TABLE IF NOT EXISTS notes(_id INTEGER PRIMARY KEY,note_id INTEGER,ticket_id INTEGER REFERENCES tickets ON DELETE CASCADE,created_at DATE not null,body TEXT not null,unread INTEGER not null,pending INTEGER not null,incoming INTEGER not null,source INTEGER not null,retry INTEGER not null,attachment_file_path TEXT)");
		  
		  db.execSQL("CREATE TABLE IF NOT EXISTS categories(_id INTEGER PRIMARY KEY,category_name TEXT not null,position INTEGER not null)");
		  
		  db.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY,folder_name TEXT not null,position INTEGER not null,category_id INTEGER not null REFERENCES categories)");
		  
		  db.execSQL("CREATE TABLE IF NOT EXISTS articles(_id INTEGER PRIMARY KEY,folder_id INTEGER not null REFERENCES folders,title TEXT not null,description TEXT not null,position INTEGER not null)");

		  db.execSQL("CREATE TABLE IF NOT EXISTS retry_messages(_id INTEGER PRIMARY KEY,message BLOB not null,message_name TEXT not null,created_at INTEGER not null,message_version TEXT not null)");

		  db.execSQL("CREATE TABLE IF NOT EXISTS tags(_id INTEGER PRIMARY KEY,item_id INTEGER not null,item_type INTEGER not null,tag_name TEXT not null)");


          // Indexes tags by the (item_id, item_type) pair that the article join matches on.
          db.execSQL("CREATE INDEX IF NOT EXISTS index_tags_by_type ON tags(item_id,item_type)");

		  }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	migrate(db, oldVersion, newVersion);
    	// onCreate runs after migrate, and its IF NOT EXISTS statements add only the tables still
    	// missing. tags is one example: no migration step creates it.
    	onCreate( db );
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
        // SQLite keeps foreign key enforcement off by default and sets it per connection, so it is
        // turned on at every open. SQLiteOpenHelper calls onOpen after onCreate or onUpgrade, so
        // those run without the checks.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
        	db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
    
    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each pass applies the step from version i to version i+1. For example, upgrading from 2
		// to 5 runs cases 2, 3 and 4 in that order, and an upgrade that starts at 5 runs none.
		for ( int i = oldVersion; i < newVersion; i++ ){
			Log.i( "MOBIHELP" , "Migrating DB from version "+i+ " to version "+newVersion );
			switch(i){
			case 1:
				db.execSQL("ALTER TABLE notes ADD COLUMN attachment_file_path TEXT");
				break;
 		
			case 2:
				
				// articles is dropped and then rebuilt after categories and folders exist, because
				// its folder_id references folders and folders reference categories.
				db.execSQL("DROP TABLE IF EXISTS articles");
				
				db.execSQL("CREATE TABLE IF NOT EXISTS categories(_id INTEGER PRIMARY KEY,category_name TEXT not null,position INTEGER not null)");
				  
				  db.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY,folder_name TEXT not null,position INTEGER not null,category_id INTEGER not null REFERENCES categories)");	
				  
				  db.execSQL("CREATE TABLE IF NOT EXISTS articles(_id INTEGER PRIMARY KEY,folder_id INTEGER not null REFERENCES folders,title TEXT not null,description TEXT not null,position INTEGER not null)");
				  break;
				  
			case 3:
				db.execSQL("ALTER TABLE tickets ADD COLUMN attachment_file_path TEXT");
				break;
				
			case 4:
			  	// Recreating the table discards any queued retry messages.
			  	db.execSQL("DROP TABLE IF EXISTS retry_messages");

				  db.execSQL("CREATE TABLE IF NOT EXISTS retry_messages(_id INTEGER PRIMARY KEY,message BLOB not null,message_name TEXT not null,created_at INTEGER not null,message_version TEXT not null)");



				// Rename the old folders table to a temp table
				String tempFolders = "folders_temp";
				// SQLite's ALTER TABLE cannot add constraints, so the table is rebuilt and its
				// rows copied. A row with a null category_id fails the NOT NULL copy, and the
				// exception rolls back the whole upgrade.
				// Legacy mode keeps SQLite 3.26+ from repointing the articles foreign key at the
				// temp table, which is dropped below.
				db.execSQL("PRAGMA legacy_alter_table=ON");
				db.execSQL("ALTER TABLE folders RENAME TO " + tempFolders);
				
				// Create new table with mandatory category foreign key constraint
				db.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY,folder_name TEXT not null,position INTEGER not null,category_id INTEGER not null REFERENCES categories)");

				// Copy the rows from the old table into the new one
				db.execSQL(buildFolderCopyQuery(tempFolders));
				db.execSQL("DROP TABLE IF EXISTS " + tempFolders);
				break;

			default:
				break;
			}

			Log.i( "MOBIHELP" , "Db migrated from "+ i +" to "+ newVersion );
		}
	}

	/**
	 * Lists the four columns on both sides so rows copy by name. The result is INSERT INTO
	 * folders(_id,folder_name,position,category_id) SELECT _id,folder_name,position,category_id
	 * FROM folders_temp;
	 */
	private String buildFolderCopyQuery(String tempFolders) {
		StringBuilder sb = new StringBuilder();

		sb.append("INSERT INTO ").append("folders").append("(").append("_id").append(",")
				.append("folder_name").append(",")
				.append("position").append(",")
				.append("category_id").append(") ")
				.append("SELECT ").append("_id").append(",")
				.append("folder_name").append(",")
				.append("position").append(",")
				.append("category_id")
				.append(" FROM ").append(tempFolders).append(";");

		return sb.toString();
	}


	final void clearTables(SQLiteDatabase writabledb){
		
		// Children are deleted before parents, notes before tickets and articles before folders
		// before categories, so enforced foreign keys never see an orphan. The single transaction
		// empties either all the tables or, on an exception, none.
		writabledb.beginTransaction();
		try {
			
			writabledb.delete("notes", null, null);
			writabledb.delete("tickets", null, null);
			writabledb.delete("tags", null, null);
			writabledb.delete("articles",null,null);
			writabledb.delete("folders",null,null);
			writabledb.delete("categories", null, null);
			writabledb.delete("retry_messages",null,null);
			writabledb.setTransactionSuccessful();
		}
		finally {
			writabledb.endTransaction();
		}
	}
}
