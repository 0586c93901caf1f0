/*
 * Holds a queue of messages to resend in retry_messages. Callers insert a serialized message, read
 * the whole queue oldest first, and delete each entry by _id once it is handled.
 */
package com.ralrolor.mobihelp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class RetryMessageStore extends CacheDatabase {

	public static final Uri retryMessagesUri =
			Uri.parse("sqlite://com.ralrolor.mobihelp.model/retry_messages");

	public RetryMessageStore(Context context) {
		super(context);
	}

	public int insertRetryMessage(	String contentValue,
									String messageName ){
		ContentValues values = new ContentValues();

		values.put("message", contentValue);
		values.put("message_name", messageName);
		values.put("created_at", System.currentTimeMillis());
		values.put("message_version", "1.5.5");

		long returnId = getDatabase().insert("retry_messages",null,values);
		// Maps a successful insert to 0 and insert's -1 failure result to -1; the new _id is not
		// returned.
		return ( returnId != -1 ) ? 0 : -1;
	}


	public Cursor queryAll(){
		return getDatabase().query("retry_messages",
				new String[]{ "_id",
						"message",
						"message_name",
						"created_at",
						"message_version"},
				null,null,null,null,
				"created_at ASC");
	}



	public int deleteRetryMessage(int latestId){
		String whereClause = " _id = ? ";
		String[ ] whereArgs = new String[] { String.valueOf(latestId) };
		int returnValue = getDatabase().delete("retry_messages", whereClause, whereArgs);

		// delete returns a count of rows, so this yields 0 even when no row had that id.
		return (returnValue < 0 ) ? -1 : 0;
	}
}
