/*
 * Refreshes the local knowledge base of categories, folders, articles and tags from the server
 * when an update is due. handle checks the network and asks isUpdateDue whether enough time has
 * passed since the last recorded update. It then fetches changes since that time and, on success,
 * replaces the stored article data and records the update time. The ArticleStore is created in
 * initialize, which must run first. A SolutionsUpdatedAction broadcast always goes out at the end,
 * even when offline or when the fetch fails.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.model.ItemType;
import com.ralrolor.mobihelp.model.Tag;
import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSolutionsHandler extends BaseHandler {

  private ArticleStore database;

  @Override
  public void initialize() {
    database = new ArticleStore(getContext());
  }

  @Override
  public void handle(ServiceRequest message) {
    try {
      // Called inside the try, so the finally broadcast still goes out when the offline exception
      // propagates.
      requireConnection();
      SolutionsRequest request = (SolutionsRequest) message;
      // Because of short-circuit evaluation, the server is contacted only when an update is due.
      if (isUpdateDue(request) && fetchSolutions()) {
        // Also covers the no_update case, in which fetchSolutions returns true without recording a
        // time. A "nothing new" reply therefore restarts the interval as well.
        markSolutionsUpdated();
        Log.d("MOBIHELP", "Updated Solutions Sucessfully");
        // This success broadcast goes through ActionLauncher, in addition to the plain broadcast
        // sent in finally.
        logEventSimple("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction", "Updated Sucessfully");
      }
    } finally {
      LocalBroadcastManager bm = getBroadcastManager();
      Intent syncIntent = new Intent("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction");
      bm.sendBroadcast(syncIntent);
    }
  }

  private boolean isUpdateDue(SolutionsRequest request) {
    Time lastUpdatedTime = getPreferences().getSolutionLastUpdatedTime();
    // A forced refresh waits 300000 ms (five minutes); a normal one waits 604800000 ms (seven
    // days).
    Long timeInterval = request.getForceRefresh() ? 300000L : 604800000L;
    
    if (lastUpdatedTime == null) {
      // A store that has never been updated is always due.
      return true; 
    }
        
    Time now = new Time();
    now.setToNow();
    // The comparison is strict. For example, an update six days old (518400000 ms) is not due for
    // a normal request but is due for a forced one, and an elapsed time exactly equal to the
    // interval is not due.
    if ((now.toMillis(true) - lastUpdatedTime.toMillis(true)) > timeInterval) {
      return true;
    }
    return false;    
  }

  private void markSolutionsUpdated() {
    getPreferences().setSolutionLastUpdatedTimeToNow();
  }

  private boolean fetchSolutions() {
    try {
      ApiRequest request =  new ApiRequest("mobihelp/solutions/articles?format=json&pt=android&sv=1.5.5");
      // Uses app credentials rather than user credentials, and version 2 of the API.
      request.addAppAuth();
      request.setApiVersion("2");
      
      Time lastUpdatedTime =  getPreferences().getSolutionLastUpdatedTime();
      // updated_since carries the last update time in RFC 3339 form. The first fetch sends no such
      // filter.
      if(lastUpdatedTime != null) {
        String lastupdated = lastUpdatedTime.format3339(false);
        request.addQueryParam("updated_since",lastupdated);
      }
      ApiResponse response = ApiClient.INSTANCE.executeGet(request);
      response.parse();
      if(response.isValid()) {
        // Any valid response clears the suspended flag, whatever its shape.
        getPreferences().setAccountSuspended(false);
        if (response.isArray()) {
          // Wipes all stored article data first, so the saved array becomes the entire content of
          // the store.
          database.clearArticleData();
          saveCategories(response.getJsonArray());
          markSolutionsUpdated();
          getContext().getContentResolver().notifyChange(ArticleStore.foldersUri, null);
          getContext().getContentResolver().notifyChange(ArticleStore.articlesUri, null);
          return true;
        } else if (response.isObject()) {
          JSONObject status = response.getJsonObject();
          // An object with no_update set to true counts as success and leaves the store untouched;
          // any other object counts as failure.
          if(status.has("no_update") && status.getBoolean("no_update")){
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }
    } catch (JSONException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    }
    // Reached on an invalid response or a JSON error, both of which count as failure.
    return false;
  }
  
  private void saveCategories(JSONArray jsonArray){
    if (jsonArray != null) {
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        try {
          // Each element wraps its data in a category object. A malformed element is logged and
          // skipped, and the rest are still saved.
          JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("category");
          String id = jsonObject.getString("id");
          Category category = new Category().setId(id).setName(jsonObject.getString("name"));
          // The position is the 1-based index in the array; for example, the third element gets
          // "3".
          category.setPosition(Integer.toString(i+1));
          database.saveCategory(category);
          saveFolders(id , jsonObject.getJSONArray("public_folders"));
        }
        catch (JSONException e) {
          Log.e("MOBIHELP", "Exception occured", e);
        }
      }
      // Observers are notified once, after all categories have been saved.
      database.notifyArticlesChanged();
    }
  }
  
  private void saveFolders(String categoryId, JSONArray jsonArray){
    if (jsonArray != null) {
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        try {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          // The folder's position is taken from the server as a string, and the folder is linked
          // to its category only by id.
          Folder folder = new Folder()
          .setId(jsonObject.getString("id"))
          .setName(jsonObject.getString("name"))
          .setPosition(jsonObject.getString("position"))
          .setCategory(new Category().setId(categoryId));
          database.saveFolder(folder);
          saveArticles(jsonObject.getJSONArray("published_articles"));
        }
        catch (JSONException e) {
          Log.e("MOBIHELP", "Exception occured", e);
        }
      }
    }
  }
  
  private void saveArticles(JSONArray jsonArray){
    if (jsonArray != null) {
      // Articles are collected into this list and saved in one batch after the loop.
      List<Article> allArticles = new ArrayList<Article>();;
      
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        try {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          String articleId = jsonObject.getString("id");
          // The folder id comes from the article's own folder_id field, not from the enclosing
          // folder.
          Article article = new Article()
          .setId(articleId)
          .setTitle(jsonObject.getString("title"))
          .setDescription(jsonObject.getString("description"))
          .setPosition(jsonObject.getInt("position"))
          .setFolderId(jsonObject.getString("folder_id"));
          // The article is added before its tags are read, so an article with a missing or bad
          // tags field is still saved, just without tags.
          allArticles.add(article);
          saveTags(articleId, jsonObject.getJSONArray("tags"));
        }
        catch (JSONException e) {
          Log.e("MOBIHELP", "Exception occured", e);
        }
      }
      database.saveArticles(allArticles);
    }
  }
  
  private void saveTags(String ownerId, JSONArray jsonArray){
    if (jsonArray != null) {
      List<Tag> allArticleTags = new ArrayList<Tag>();
      
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        try {
          // Names are lowercased, so "Login" is stored as "login".
          String name = jsonArray.getJSONObject(i).getString("name").toLowerCase();
          // Each tag is tied to its article's id with the ARTICLE item type.
          Tag tag = new Tag(name, ownerId, ItemType.ARTICLE);      
          allArticleTags.add(tag);
        } catch (JSONException e) {
          Log.e("MOBIHELP", "Exception occured", e);
        }
      }
      // A tag element that fails to parse is left out of this list, and the rest of the batch is
      // still saved.
      database.saveTags(allArticleTags);
    }
  }
}
