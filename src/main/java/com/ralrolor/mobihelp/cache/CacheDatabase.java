/*
 * Base class for the cache stores: it lazily opens one writable SQLite database through
 * SchemaHelper and, through a static field, shares it among every instance of every subclass.
 */
package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class CacheDatabase {
	
	private SchemaHelper helper;
	private final Context appContext;
	private static SQLiteDatabase database;
	
	
	public CacheDatabase(Context context) {
		appContext = context.getApplicationContext();
		helper     = new SchemaHelper(this,appContext);
	}
	
	/**
	 * Checks twice, the second time under the class lock, so that concurrent first callers open
	 * the database once. A closed database is reopened the same way.
	 */
	protected SQLiteDatabase getDatabase() {
		if(database == null){
			
			synchronized(CacheDatabase.class){
				if(database == null)
					database = helper.getWritableDatabase();
			}	
		}
		if(!database.isOpen()){
			
			synchronized(CacheDatabase.class){
				if(!database.isOpen())
					database = helper.getWritableDatabase();
			}
		}
		
		return database;
	}

	public void clearAll(){
		if ( helper != null ){
           helper.clearTables( getDatabase() );		 
		}
	}
}
