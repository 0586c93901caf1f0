/*
 * Caches support tickets and their conversation notes, turning the server's JSON into rows and
 * rows back into Ticket and Conversation objects. insertTicket and updateTicket write tickets
 * keyed by display_id, saveNotes adds the public notes not yet cached, and insertNote inserts or
 * updates one Conversation. Unread state lives on the notes: saveNotes, insertNote and
 * updateUnreadState set it, markNotesRead clears it, and getUnreadCounts and queryUnreadCount
 * total it. insertTicket and insertNote notify content URIs so observing cursors reload.
 * cursorToNotes reads columns by position, so it depends on the order of NOTE_COLUMNS.
 */
package com.ralrolor.mobihelp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.e.image.ImageUtils;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.model.Ticket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketStore extends CacheDatabase {

	public static final Uri ticketsUri =
		Uri.parse("sqlite://com.ralrolor.mobihelp.model/tickets");

	public static final Uri notesUri =
		Uri.parse("sqlite://com.ralrolor.mobihelp.model/notes");

	/**
	 * Order matters: cursorToNotes reads these columns by index, from 0 for _id to 10 for
	 * attachment_file_path.
	 */
	public static final String[] NOTE_COLUMNS = new String[] {
		"_id",
		"note_id",
		"created_at",
		"body",
		"incoming",
		"unread",
		"pending",
		"source",
		"retry",
		"ticket_id",
		"attachment_file_path" };

	/**
	 * Application context, used for content-resolver notifications and for image downloads in
	 * saveNotes.
	 */
	private Context mContext;

	public TicketStore(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns the time two days ago in GMT, RFC 3339 formatted, for use
	 * with the sqlite DATETIME() function to filter results.
	 */
	private static String formatCutoffTime() {
		// two days
		long cutoffTime = System.currentTimeMillis() - 172800000L;

		Time t = new Time();
		t.set(cutoffTime);
		// Switching to GMT keeps the formatted time in UTC, the zone in which SQLite's datetime()
		// compares values.
		t.switchTimezone("GMT");
		return t.format3339(false);
	}

	public long insertTicket(JSONObject ticket) throws JSONException {
		String ticketId;
		ContentValues values = new ContentValues();
		long returnId = 0;
		// getString throws JSONException for any missing required key, and it does so before
		// anything is written.
		ticketId = ticket.getString( "display_id" );

		values.put( "_id", ticketId);
		values.put( "status", ticket.getString( "status" ));
		values.put( "subject" , ticket.getString( "subject" ));
		values.put( "description", ticket.getString( "description" ));
		String createdAt = MobihelpUtils.normalizeTimestamp(ticket.getString("created_at"));
		String updatedAt = MobihelpUtils.normalizeTimestamp(ticket.getString("updated_at"));
		values.put( "created_at", createdAt );
		values.put( "updated_at", updatedAt);
		values.put( "user_id"   , ticket.getString("requester_id") );

		// optString yields an empty string for a missing key, and the attachment column then stays
		// NULL.
		if (!ticket.optString("EXTRA_FILE_PATH").isEmpty()) {
			values.put("attachment_file_path", ticket.getString( "EXTRA_FILE_PATH" ) );
		}

		try{
			// insert returns -1 instead of throwing on a constraint conflict, such as a display_id
			// that is already cached. Both that case and an exception give -1, and only a success
			// notifies observers of ticketsUri.
			returnId = getDatabase().insert("tickets",null,values);
			if(returnId != -1) {
				mContext.getContentResolver().notifyChange(ticketsUri, null);
				return 0;
			}
			Log.d( "MOBIHELP" ,"Failed to insert existing ticket");
		}catch(Exception e){
			Log.d( "MOBIHELP" ,"Failed to insert existing ticket");
		}
		return -1;

	}

	public boolean updateTicket(JSONObject ticket) throws JSONException {
		long returnId = 0;
		boolean ticketUpdated = true;
		ContentValues values = new ContentValues();
		String ticketId = ticket.getString( "display_id" );
		String ticketStatus = ticket.getString( "status" );

        // When the ticket moves to status 4, flag its latest note as unread
		if ( ticketStatus.equalsIgnoreCase( "4" ) ) {
			// This runs before the row is rewritten, so its subquery still sees the cached status.
			// On the first update to status 4 the latest note is flagged as unread. Later updates,
			// with status 4 already cached, change nothing.
			updateUnreadState( ticketId );
		}

        values.put( "status", ticket.getString( "status" ));
		values.put( "subject" , ticket.getString( "subject" ));
		values.put( "description", ticket.getString( "description" ));
		String createdAt = MobihelpUtils.normalizeTimestamp(ticket.getString("created_at"));
		String updatedAt = MobihelpUtils.normalizeTimestamp(ticket.getString("updated_at"));
		values.put( "created_at", createdAt );
		values.put( "updated_at", updatedAt );
		values.put( "user_id", ticket.getString("requester_id") );

		// The cached ticket carries its updated_at; an unchanged one is not rewritten.
		Ticket cachedTicket = getTicket( ticketId );
		// Returns false here for an unchanged updated_at, and also on an exception below. true
		// means the update ran without throwing, even if no row had this _id.
		if ( (updatedAt != null) && (cachedTicket != null) && (updatedAt.equals( cachedTicket.getUpdatedAt() )) ) {
			return false;
		}

		try{
			String whereClause = "_id=?";
			String whereArgs[] = new String[] {ticketId};
			returnId = getDatabase().update("tickets",values, whereClause,whereArgs);
		}catch(Exception e){
			ticketUpdated = false;
			Log.e( "MOBIHELP" , "Failed to update existing ticket " + ticketId, e);
		}
		return ticketUpdated;

	}

	public Cursor queryVisibleTickets() {

		/*
		 * Query only items which are not:
		 *
		 * 1. Closed(5) AND
		 * 2. updated_at date is older than cutoffTime
		 */
		StringBuilder sb = new StringBuilder(" NOT(");
		// Produces NOT(status == 5 AND datetime(updated_at) < datetime('…')). Any ticket not in
		// status 5 always passes, and a status-5 ticket passes only while its updated_at is within
		// the last two days.
		sb.append( "status" ).append( " == " ).append( 5 ).append( " AND " );
		sb.append( "datetime(" ).append( "updated_at" ).append( ") < datetime('" );
		sb.append( formatCutoffTime() );

		sb.append( "')" );

		sb.append( ")" );

		return getDatabase().query("tickets",
				new String[] {"_id", "subject", "description",
							  "status", "updated_at" , "user_id"},
				sb.toString(), null, null, null,"updated_at DESC");
	}


	public Set getTicketIds() {
		Cursor c = getDatabase().query("tickets",
				new String[] {"_id"}, null, null, null,null,null);
		Set ids = new HashSet();
		while(c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	public int saveNotes(JSONArray notes , String ticketId){
		int newNoteCount = 0;
		Set existingConvIds = getNoteIds(ticketId);

		String attachmentPath = null;
		SQLiteStatement conversationInsertStatement = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO notes(note_id,ticket_id,created_at,body,unread,pending,incoming,source,retry,attachment_file_path) VALUES (?,?,?,?,?,?,?,?,?,?);");
		try{
			getDatabase().beginTransaction();
			for( int i = 0 ; i < notes.length() ; i++ ) {
				JSONObject jsonNote = notes.getJSONObject(i);
				JSONObject noteObj = (JSONObject)jsonNote.get("note");
				// Only notes whose private field is the string "false" and whose id is not in the
				// cached note_id set are inserted and counted; all others are skipped.
				if ( noteObj.getString("private").equals("false") && !existingConvIds.contains(noteObj.getString("id")) ) {

					newNoteCount++;
					// clearBindings also resets index 10, so a note without a downloaded image
					// gets NULL for attachment_file_path.
					conversationInsertStatement.clearBindings();

					boolean isIncoming = noteObj.getString("incoming").equalsIgnoreCase("true");
					conversationInsertStatement.bindString(1, noteObj.getString("id"));
					conversationInsertStatement.bindString(2, ticketId);
					conversationInsertStatement.bindString(3,
							MobihelpUtils.normalizeTimestamp(noteObj.getString("created_at")));
					conversationInsertStatement.bindString(4, noteObj.getString("body"));
					// Unread and incoming are stored as opposites. A note with incoming "true"
					// gets incoming=1 and unread=0; any other note gets incoming=0 and unread=1.
					// pending and retry both start at 0.
					conversationInsertStatement.bindString(5, isIncoming ? "0" : "1" );
					conversationInsertStatement.bindString(6,"0");
					conversationInsertStatement.bindString(7, isIncoming ? "1" : "0" );
					conversationInsertStatement.bindString(8, String.valueOf(noteObj.getInt("source")));
					conversationInsertStatement.bindString(9, "0");

					if (isIncoming){
						JSONArray attachments = noteObj.getJSONArray("attachments");
						// Only the first attachment is considered, and only when it is an image
						// URI. The download runs while the transaction is open, and a null result
						// leaves the column unbound.
						if(attachments.length() > 0) {
							attachmentPath = null;
							String attachmentUrlObject = attachments.getJSONObject(0).getString("attachment_url");

							if (mContext != null && ImageUtils.isImageUri(attachmentUrlObject)) {
								attachmentPath =  ImageUtils.downloadImage(mContext,attachmentUrlObject);
							}

							if(attachmentPath != null) {
								conversationInsertStatement.bindString(10, attachmentPath);
							}
						}
					}
					conversationInsertStatement.execute();
				}
			}
			getDatabase().setTransactionSuccessful();
		}catch(Exception e){
			// The whole batch is rolled back, so no note is new.
			newNoteCount = 0;
			Log.d( "MOBIHELP" , e.getMessage());
		}
		finally{
			getDatabase().endTransaction();
			conversationInsertStatement.close();
		}
		return newNoteCount;

	}

	/**
	 * The field mapping mirrors cursorToNotes. Keep the two in step.
	 */
	public long insertNote(Conversation note) {

		ContentValues values = new ContentValues();
		long returnId = 0;

		values.put( "ticket_id", note.getTicketId() );
		values.put( "created_at", note.getCreatedAt() );
		values.put( "body", note.getBody());
		values.put( "incoming", note.isIncoming() ? "1" : "0");
		values.put( "pending", note.isPending() ? "1" : "0");
		values.put( "unread", note.isUnread() ? "1" : "0");
		values.put( "source", note.getSource());
		values.put( "retry", note.isRetry() ? "1" : "0" );

		if (note.getAttachments() != null && !note.getAttachments().isEmpty()) {
			values.put("attachment_file_path", note.getAttachments() );
		}
		// A missing or empty id means a new row, and insert returns its _id, or -1 on failure.
		// Otherwise the id is the row's _id, parsed as a long (a non-numeric id throws
		// NumberFormatException), and that row is updated. Only this update path also writes
		// note_id.
		if(note.getId() == null || note.getId().isEmpty()){
			returnId = getDatabase().insert("notes", null, values);
		}
		else{
			returnId = Long.parseLong(note.getId());
			values.put( "note_id", note.getNoteId() );
			getDatabase().update("notes", values, "_id="+returnId,null);
		}
		// Both URIs are notified on either path, whether or not the write changed a row.
		mContext.getContentResolver().notifyChange(ticketsUri, null);
		mContext.getContentResolver().notifyChange(notesUri, null);
		return returnId;
	}

	public void closeTicket( String ticketId ){
		// 5 is the status that queryVisibleTickets filters out after two days. No observer is
		// notified here.
		getDatabase().execSQL( "UPDATE tickets SET status = (5) WHERE _id = ?", new Object[] { ticketId } );
	}

	public Cursor queryNotesByTicket( String ticketId ) {

		String whereClause = "ticket_id=?";
		String[] whereArgs = ticketId == null ? null : new String[] { ticketId };

		return getDatabase().query(
				"notes", NOTE_COLUMNS, whereClause, whereArgs,
				null, null, "datetime(created_at,\"localtime\")");
	}

	public Set getNoteIds( String ticketId ) {
		Cursor c = getDatabase().query("notes",
				new String[] {"note_id"},
				null, null, null,null,null);
		Set ids = new HashSet();
		while(c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	public Map getUnreadCounts(){
		// Groups unread notes by ticket_id. The map goes from ticket id to count, both as strings,
		// and a ticket with no unread note has no entry.
		Cursor c = getDatabase().query("notes",
				new String[] {"ticket_id" , "COUNT(1)"}, 
				" unread = 1 ", 
				null, "ticket_id",null,null);
		Map countMap = new HashMap();
		while(c.moveToNext()) {
			countMap.put(c.getString(0),c.getString(1));
		}
		c.close();
		return countMap;
	}
	
	public Cursor queryUnreadCount(){
		// Returns one row with one column: the number of unread notes across all tickets.
		return getDatabase().query("notes",
				new String[] {"COUNT(1)"}, " unread = 1 ", 
				null, null,null,null);
	}
	
	public void markNotesRead(String ticketId) {
		getDatabase().execSQL("update notes set unread=0 where ticket_id = ?", new Object[] { ticketId });
	}

	/**
	 * Marks the latest note of a ticket as unread, unless the cached
	 * ticket already has status 4.
	 */
	public void updateUnreadState(String ticketId){
		// The subquery yields 1 only when the cached ticket exists and its status is not 4.
		// Otherwise it yields NULL, NULL == 1 is not true, and the CASE keeps unread as it is. The
		// target is the ticket's note with the highest _id, so nothing changes when the ticket has
		// no notes.
		SQLiteStatement updateUnreadStateStatement = getDatabase().compileStatement(
				  " UPDATE notes SET unread = ( CASE " +
						  " WHEN ( SELECT 1 FROM tickets WHERE status != 4 AND _id = ? " + " )" +
						  " == 1 " +
						  " THEN " +
						  " 1 ELSE unread" +
				  " END " +
				  ")" +
				  " WHERE _id = ( SELECT MAX( _id ) FROM notes WHERE ticket_id = ? )"
		);
		updateUnreadStateStatement.clearBindings();
		updateUnreadStateStatement.bindString(1, ticketId);
		updateUnreadStateStatement.bindString(2, ticketId);
		updateUnreadStateStatement.execute();
		updateUnreadStateStatement.close();
	}
	
	public Ticket getTicket( String ticketId ){

		Cursor ticketCursor = getDatabase().query("tickets",
				new String[]{
						"_id", "status","subject",
						"description", "created_at", "attachment_file_path", "updated_at"
						},
				"_id = ? "
				, new String[] { ticketId }
				, null, null, null
				);

		// Null when no row has this id.
		Ticket ticket =  cursorToTicket(ticketCursor);
		ticketCursor.close();
		return ticket;
	}

	public static Ticket cursorToTicket(Cursor cursor) {
		if ( (cursor == null) || cursor.isClosed() )
			return null;

		Ticket ticket = null;
		// Only the first row is read, and null comes back for a null, closed or empty cursor. The
		// cursor must carry all seven columns looked up by name; otherwise getColumnIndex yields
		// -1 and the read throws.
		if (cursor.moveToFirst()) {
			ticket = new Ticket();

			ticket.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			ticket.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			ticket.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
			ticket.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			ticket.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
			ticket.setAttachments(cursor.getString(cursor.getColumnIndex("attachment_file_path")));
			ticket.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
		}

		return ticket;
	}

	public static List cursorToNotes(Cursor cursor) {
		List result = new ArrayList();
		if ( (cursor == null) ||  cursor.isClosed() )
			return result;

		// Reads every row after the cursor's current position and leaves the cursor open. Indexes
		// follow NOTE_COLUMNS, so the cursor must use that projection, as queryNotesByTicket does.
		while (cursor.moveToNext()) {
			Conversation note = new Conversation();

			note.setId(cursor.getString(0));
			note.setNoteId(cursor.getString(1));
			note.setTicketId(cursor.getString(9));
			note.setBody(cursor.getString(3));
			note.setCreatedAt(cursor.getString(2));

			note.setIncoming(cursor.getInt(4) == 1);
			note.setPending(cursor.getInt(6) == 1);
			note.setUnread(cursor.getInt(5) == 1);
			note.setSource(cursor.getString(7));
			note.setRetry(cursor.getInt(8) == 1);
			note.setAttachments(cursor.getString(10));

			result.add(note);
		}

		return result;
	}
}
