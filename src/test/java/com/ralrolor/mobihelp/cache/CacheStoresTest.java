/*
 * Exercises TicketStore and ArticleStore directly on Robolectric's SQLite, feeding ticket and note
 * JSON shaped like server replies and model objects built with setters. The tests pin what the
 * stores report: insertTicket gives 0 for a new ticket and -1 for a repeat, saveNotes returns how
 * many notes it kept, and updateTicket returns whether the stored ticket changed. A save missing a
 * required value throws IllegalArgumentException, and afterwards no transaction may be left open
 * on the shared database.
 */
package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.model.ItemType;
import com.ralrolor.mobihelp.model.Tag;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The SQLite stores on Robolectric's SQLite, fed with data shaped as the server sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheStoresTest {

  private Context context;

  @Before
  public void setUp() {
    // Every store opens the same statically shared connection, so clearing through CacheDatabase
    // empties what the stores read.
    context = RuntimeEnvironment.getApplication();
    // The connection is shared statically, so start every test from empty tables.
    new CacheDatabase(context).clearAll();
  }

  /**
   * Wraps one note under a "note" key with a body of "note " plus its id and an empty attachments
   * array; tests delete fields from it to make a save fail.
   */
  private static JSONObject note(long id, boolean isPrivate, boolean incoming) throws Exception {
    return new JSONObject().put("note", new JSONObject().put("id", id).put("private", isPrivate)
        .put("incoming", incoming).put("body", "note " + id).put("created_at", "2024-01-15T10:31:00Z")
        .put("source", 8).put("attachments", new JSONArray()));
  }

  @Test
  public void ticketsAndNotesCountUnreadAgentReplies() throws Exception {
    TicketStore store = new TicketStore(context);
    JSONObject ticket = new JSONObject("{\"display_id\": 101, \"status\": \"2\", \"subject\": \"Crash\","
        + " \"description\": \"It crashes\", \"created_at\": \"2024-01-15T10:30:00Z\","
        + " \"updated_at\": \"2024-01-15T10:30:00+05:30\", \"requester_id\": 7}");
    // The same display_id inserted twice: 0 the first time, -1 for the duplicate.
    assertEquals(0, store.insertTicket(ticket));
    assertEquals(-1, store.insertTicket(ticket));

    JSONArray notes = new JSONArray().put(note(5001, false, true)).put(note(5002, false, false))
        .put(note(5003, true, false));
    // Of three notes, the private one is dropped, so 2 are kept; saving the same batch again keeps
    // 0 because those ids are already stored.
    assertEquals(2, store.saveNotes(notes, "101"));
    assertEquals(0, store.saveNotes(notes, "101"));

    // Private notes are not kept; the user's own (incoming) note is not unread
    assertEquals(Collections.singletonMap("101", "1"), store.getUnreadCounts());
  }

  @Test
  public void ticketUpdateSkipsUnchangedAndFailedNoteBatchCountsNone() throws Exception {
    TicketStore store = new TicketStore(context);
    JSONObject ticket = new JSONObject("{\"display_id\": 102, \"status\": \"2\", \"subject\": \"Crash\","
        + " \"description\": \"It crashes\", \"created_at\": \"2024-01-15T10:30:00Z\","
        + " \"updated_at\": \"2024-01-15T10:30:00Z\", \"requester_id\": 7}");
    store.insertTicket(ticket);
    // An unchanged updated_at gives false; a new one gives true.
    assertFalse(store.updateTicket(ticket));
    assertTrue(store.updateTicket(ticket.put("updated_at", "2024-01-16T09:00:00Z")));
    // A ticket not cached yet: nothing to compare with, and no crash
    assertTrue(store.updateTicket(ticket.put("display_id", 103)));

    // The second note lacks its body, so the whole batch rolls back
    JSONArray notes = new JSONArray().put(note(5011, false, false)).put(note(5012, false, false));
    notes.getJSONObject(1).getJSONObject("note").remove("body");
    // Zero saved and no stored note ids for "102" show that the first, valid note was rolled back
    // with the second.
    assertEquals(0, store.saveNotes(notes, "102"));
    assertEquals(0, store.getNoteIds("102").size());
  }

  @Test
  public void failedSaveLeavesNoTransactionOpen() {
    ArticleStore store = new ArticleStore(context);
    // Each object below lacks a value its save needs, such as a name, a title or an item id; after
    // every throw, inTransaction must be false.
    Category category = new Category().setId("1").setPosition("1");
    assertThrows(IllegalArgumentException.class, () -> store.saveCategory(category));
    assertFalse(store.getDatabase().inTransaction());
    assertThrows(IllegalArgumentException.class,
        () -> store.saveFolder(new Folder().setId("10").setPosition("1").setCategory(category)));
    assertFalse(store.getDatabase().inTransaction());
    assertThrows(IllegalArgumentException.class, () -> store.saveArticles(Arrays.asList(
        new Article().setId("100").setFolderId("10").setDescription("<p>a</p>"))));
    assertFalse(store.getDatabase().inTransaction());
    assertThrows(IllegalArgumentException.class,
        () -> store.saveTags(Arrays.asList(new Tag("login", null, ItemType.ARTICLE))));
    assertFalse(store.getDatabase().inTransaction());
  }

  @Test
  public void articlesAreFoundByFolderAndByTags() {
    ArticleStore store = new ArticleStore(context);
    Category category = new Category().setId("1").setName("General").setPosition("1");
    store.saveCategory(category);
    store.saveFolder(new Folder().setId("10").setName("FAQ").setPosition("1").setCategory(category));
    store.saveArticles(Arrays.asList(
        new Article().setId("100").setFolderId("10").setTitle("Login").setDescription("<p>a</p>").setPosition(2),
        new Article().setId("101").setFolderId("10").setTitle("Logout").setDescription("<p>b</p>").setPosition(1)));
    store.saveTags(Arrays.asList(new Tag("login", "100", ItemType.ARTICLE),
        new Tag("account", "100", ItemType.ARTICLE), new Tag("account", "101", ItemType.ARTICLE)));

    Cursor byFolder = store.queryArticlesByFolder("10");
    assertEquals(2, byFolder.getCount());
    byFolder.moveToFirst();
    // Rows come back in position order, so Logout at position 1 comes before Login at position 2.
    assertEquals("Logout", byFolder.getString(byFolder.getColumnIndex("title")));
    byFolder.close();

    // Tag matching ignores case: "LOGIN" finds article 100.
    Cursor byTag = store.queryArticlesByTags(Arrays.asList("LOGIN"));
    assertEquals(1, byTag.getCount());
    byTag.moveToFirst();
    assertEquals("100", byTag.getString(byTag.getColumnIndex("_id")));
    byTag.close();
    Cursor byBothTags = store.queryArticlesByTags(Arrays.asList("login", "account"));
    // Article 100 matches both tags and 101 matches one, yet the count is 2, so an article matched
    // twice is returned once.
    assertEquals(2, byBothTags.getCount());
    byBothTags.close();
  }
}
