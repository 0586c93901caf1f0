/*
 * Solutions home screen that shows categories with their folders, a folder's articles, or search
 * or tag-filtered results in one ListView by swapping adapters. onCreate reads AppConfig. With
 * filter tags it starts loader 222 with them; otherwise it starts loader 111. Opening a folder and
 * searching restart loader 222, and loader 333 counts unread tickets. Each resume queues a forced
 * SolutionsRequest through MessageStore and shows progress. The SolutionsUpdatedAction broadcast
 * sets the sync flags, and updateListState then chooses the list, the empty view or the spinner.
 * The loader callbacks and click listeners are built with this activity, which holds the shared
 * flags and lists.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ArticleAdapter;
import com.ralrolor.mobihelp.adapter.CategoryHeader;
import com.ralrolor.mobihelp.adapter.CategoryListAdapter;
import com.ralrolor.mobihelp.adapter.FolderAdapter;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.config.ViewUtils;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Main Activity for Solutions. Lists solution categories, folders and articles.
 */
public class SolutionArticleListActivity extends EventfulActionBarActivity {

	
	/**
	 * Created lazily by getAppConfig; read through that method, never this field directly.
	 */
	private AppConfig appConfig;
    private TextView unreadCountView;
    
	private ContentLoadingProgressBar progressBar;
	private ListView listView;
	private View emptyView;
	private View contactUsFooter;
	private Button contactUsButton;
	
	private View needHelpFooter;
	private Button needMoreHelpButton;
	
	View myConversationsGroup;
	
	View solutionsLabel;
	
	SearchView searchView;

	/**
	 * Cleared on each resume and set when the solutions update broadcast arrives. Together with
	 * solutionsNeverSynced it decides between waiting and showing the empty view.
	 */
	private boolean solutionsUpdated = false;
	/**
	 * True while AppConfig has no last-updated time for solutions.
	 */
	boolean solutionsNeverSynced = false;
	/**
	 * Set when TAGS_FOR_FILTERED_SOLUTIONS yields tags. It hides search, selects loader 222 with
	 * tags, and makes Back finish from the article list.
	 */
	boolean hasTagFilter = false;
	
	private boolean conversationsDisabled = false;


	/**
	 * Null until onCreateOptionsMenu runs; updateContactUsVisibility and onBackPressed check for
	 * that.
	 */
	private Menu menu;

	boolean searchActive = false;
	// Set when the search collapses, so the next expand starts from a fresh query.
	boolean resetQueryOnExpand = false;
	
	String searchQuery = "";
	
	/**
	 * Backing lists: articles feeds articleAdapter, and folders feeds folderAdapter, which
	 * categoryAdapter wraps.
	 */
	List articles = new ArrayList();
	List<Folder> folders = new ArrayList<Folder>();
	List categories = new ArrayList();
	private List<Folder> unusedFolders = new ArrayList<Folder>();
	List searchResults = new ArrayList();
	/**
	 * Filled from config in onCreate and passed to loader 222 under the "tags" key.
	 */
	private ArrayList<String> tags = new ArrayList<String>();

	ArticleAdapter articleAdapter;
	private FolderAdapter folderAdapter;
	CategoryListAdapter categoryAdapter;
	
	/**
	 * Loader ids used with these callbacks: 333 for the unread count, 111 for the article list,
	 * 222 for tag, folder and search queries.
	 */
	LoaderManager.LoaderCallbacks countCallbacks = new ArticleCountLoaderCallbacks(this);	
	LoaderManager.LoaderCallbacks articleListCallbacks  = new ArticleListLoaderCallbacks(this);
	LoaderManager.LoaderCallbacks searchCallbacks  = new ArticleSearchLoaderCallbacks(this);
	MenuItemCompat.OnActionExpandListener searchExpandListener = new SearchExpandListener(this);
	AdapterView.OnItemClickListener articleClickListener  = new ArticleItemClickListener(this);
	AdapterView.OnItemClickListener folderClickListener  = new FolderItemClickListener(this);
	SearchView.OnQueryTextListener searchQueryListener  = new SearchQueryListener(this);
	View.OnClickListener solutionClickListener = new SolutionArticleClickListener(this);
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_solution_list);
		MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_solution_list);
		MobihelpUtils.addPoweredByFooter(this);

		progressBar = (android.support.v4.widget.ContentLoadingProgressBar) findViewById(R.id.clprogressbar);
		
		unreadCountView = (TextView) findViewById(R.id.mobihelp_support_unread_count_view);
		solutionsLabel = findViewById(R.id.mobihelp_support_solutions_label);

		myConversationsGroup = findViewById(R.id.mobihelp_support_my_conversations_group);
		myConversationsGroup.setOnClickListener(solutionClickListener);

		// The empty view stays hidden until updateListState decides the list state.
		ViewUtils.hide(getEmptyView());
		
		conversationsDisabled = getAppConfig().isConversationsDisabled();

		JSONArray tagJson = getAppConfig().getJSONArray("TAGS_FOR_FILTERED_SOLUTIONS");

		// hasTagFilter is set only if converting the JSON array produces entries.
		if (tagJson.length() > 0) {
            tags.clear();
			tags.addAll(MobihelpUtils.jsonArrayToList(tagJson));
			hasTagFilter = tags.size() > 0 ;
		}
		
		if (conversationsDisabled) {
			ViewUtils.hide(myConversationsGroup);
		}
        
        // addNeedHelpFooter and addContactUsFooter only inflate their footer. Attaching it is left
        // to showNeedHelpFooter or showContactUsFooter.
        if (hasTagFilter) {
            addNeedHelpFooter();
            Bundle args = new Bundle();
            args.putStringArrayList("tags", tags);
            getSupportLoaderManager().initLoader(222, args, searchCallbacks);
        } else {
            if (!conversationsDisabled) {
                addContactUsFooter();
            }
            getSupportLoaderManager().initLoader(111, null, articleListCallbacks);
        }


		// The category adapter wraps the folder adapter and is shown first. Article lists replace
		// it through showArticleAdapter.
		folderAdapter = new FolderAdapter(this, folders);
		categoryAdapter = new CategoryListAdapter(this,
				R.layout.mobihelp_listitem_category, folderAdapter);

		showCategoryAdapter();
		
		articleAdapter = new ArticleAdapter(this, articles);
		
		MobihelpUtils.startSession(this);
        // The event is sent after a delay of 120000 ms (two minutes).
        MobihelpUtils.sendEventWithDelay(getApplicationContext(), 120000L);
		fetchSolutionsIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume starts as not yet updated and recomputes whether solutions were ever synced.
		solutionsUpdated = false;
		if (getAppConfig().getSolutionLastUpdatedTime() == null) {
			solutionsNeverSynced = true;
		} else {
			solutionsNeverSynced = false;
		}

		refreshViews();
		
		// The unread count is reloaded only when tickets exist.
		if (getAppConfig().hasTickets()) {
			getSupportLoaderManager().restartLoader(333, null, countCallbacks);
		}
		// Unless support is unavailable, a forced refresh is queued and the spinner shown;
		// updateListState hides it again.
		if (!getAppConfig().isUnavailable()) {
			SolutionsRequest msg = new SolutionsRequest();
			msg.setForceRefresh(true);
			MessageStore.enqueue(this, msg);
			showProgress();
		}
	}

	@Override
	protected String[] getActions() {
		return new String[] { "com.ralrolor.mobihelp.actions.SolutionsUpdatedAction",
				"com.ralrolor.mobihelp.actions.TicketListUpdatedAction" };
	}

	@Override
	protected void onActionReceived(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction")) {
			solutionsUpdated = true;
			// Recomputed because this update may have just recorded the first sync time.
			solutionsNeverSynced = getAppConfig().getSolutionLastUpdatedTime() == null;
			updateListState();
		} else if (action.equals("com.ralrolor.mobihelp.actions.TicketListUpdatedAction")) {
			getSupportLoaderManager().restartLoader(333, null, countCallbacks);
		}
	}
	
	boolean menuInvalidated = false;
	
	@Override
	public void supportInvalidateOptionsMenu() {
		menuInvalidated = true;
		// Records the invalidation, then calls the framework's invalidateOptionsMenu.
		super.invalidateOptionsMenu();
	}
	
	/**
	 * Shows the header (solutions label and my-conversations row) unless a search is active.
	 */
	final void refreshViews() {
		if (searchActive) {
			ViewUtils.hide(solutionsLabel);
			ViewUtils.hide(myConversationsGroup);
		} else {
			// The my-conversations row shows only when conversations are enabled and tickets
			// exist; see isMyConversationsHidden.
			myConversationsGroup.setVisibility(isMyConversationsHidden() ? View.GONE : View.VISIBLE);
			ViewUtils.show(solutionsLabel);
		}
	}

	/**
	 * Adds a header at each position where a folder's category id differs from the one before,
	 * using that category's name. For category ids [A, A, B, A] it gives headers at 0, 2 and 3. An
	 * empty list gives no headers.
	 */
	static List<CategoryHeader> buildCategoryHeaders(List<Folder> list) {
		List<CategoryHeader> categoryHeaders = new ArrayList<CategoryHeader>();
		Folder previous = null, current;
		for (int i = 0; i < list.size(); i++) {
			current = list.get(i);
			// The i == 0 test runs first, so previous is never read while still null.
			if (i == 0 || !previous.getCategory().getId().equals(current.getCategory().getId())) {
				categoryHeaders.add(new CategoryHeader(i, current.getCategory()
						.getName()));
			}
			previous = current;
		}
		return categoryHeaders;
	}
	
	/**
	 * A count of zero or less hides the badge; 3 shows "3".
	 */
	void updateUnreadCount(int unreadCount) {
		if (unreadCount > 0) {
			ViewUtils.show(unreadCountView);
			unreadCountView.setText(String.valueOf(unreadCount));
		} else {
			ViewUtils.hide(unreadCountView);
		}
	}
	
	final boolean isMyConversationsHidden() {
		return conversationsDisabled || !getAppConfig().hasTickets();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobihelp_solutions_list, menu);		
		
		MenuItem searchMenu = menu.findItem(R.id.mobihelp_menu_item_search_solutions);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
		searchView.setIconifiedByDefault(true);
		
		searchView.setOnQueryTextListener(searchQueryListener);
		searchView.setQueryHint(getString(R.string.mobihelp_hint_solutions_search_query_hint));
		
		MenuItemCompat.setOnActionExpandListener(searchMenu, searchExpandListener);

		setSearchViewBackground(searchView);
		// Search is hidden in tag-filter mode, where loader 222 serves the tag query.
		if (hasTagFilter) {
			searchMenu.setVisible(false);
		} else {
			searchMenu.setVisible(true);
		}
		MenuItem contactUsMenu = menu.findItem(R.id.mobihelp_menu_item_contact_us);
		if (conversationsDisabled) {
			contactUsMenu.setVisible(false);
		} else {
			contactUsMenu.setVisible(true);
		}
		
		// Kept so updateContactUsVisibility and onBackPressed can find menu items later.
		this.menu = menu;
		return true;
	}

	private void setSearchViewBackground(SearchView searchView) {
		TypedArray ta = null;
		try {
			int[] attrs = {
					R.attr.actionBarItemBackground
			};
			// Uses the action bar's themed context. Any exception, including one from a missing
			// action bar, is swallowed and leaves the default background.
			ta = getSupportActionBar().getThemedContext().getTheme().obtainStyledAttributes(attrs);
			if (ta == null || ta.getIndexCount() == 0) {
				return;
			}
			// Only a positive resource id is applied.
			int resId = ta.getResourceId(0, -1);
			if (resId > 0) {
				searchView.setBackgroundResource(resId);
			}
		} catch (Exception e){} finally {
			// Released on every path, including the early return and a failure.
			if (ta != null) {
				ta.recycle();
			}
		}
	}

	/**
	 * Does nothing before the menu exists, when the item is missing, or when conversations are
	 * disabled. In that last case onCreateOptionsMenu already hid the item. Otherwise the item is
	 * hidden while search is active.
	 */
	final void updateContactUsVisibility() {
		if (menu == null) {
			return;
		}
		MenuItem item = menu.findItem(R.id.mobihelp_menu_item_contact_us);
		if (item == null) {
			return;
		}
		if (conversationsDisabled) {
			return;
		}
		item.setVisible(!searchActive);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mobihelp_menu_item_contact_us) {

			// Either branch consumes the click: support unavailable shows a toast, otherwise the
			// feedback screen opens.
			if (getAppConfig().isUnavailable()) {
				MobihelpUtils.showSupportDisabledToast(this);
			} else {
				startActivity(new Intent(this, FeedbackActivity.class));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	public void openArticle(long articleId) {
		final Intent intent = new Intent(this, SolutionArticleActivity.class);
		// Sent as a decimal string because SolutionArticleActivity reads the extra with
		// getStringExtra.
		intent.putExtra("articleId", Long.toString(articleId));
		startActivity(intent);
	}

	public void openFolder(long folderId) {
		Bundle args = new Bundle();
		args.putString("folderId", Long.toString(folderId));
		// Uses the same loader id as search and tag queries, so the "folderId" args replace any
		// previous query.
		getSupportLoaderManager().restartLoader(222, args,
				searchCallbacks);
	}
	
	final void searchArticles(String query) {
		// A query arriving when no search is active is ignored.
		if (searchActive) {
			Bundle args = new Bundle();
			args.putString("searchKey", query);
			getSupportLoaderManager().restartLoader(222,
					args, searchCallbacks);
		}
	}

	@Override
	public void onBackPressed() {
		// Back works in order: collapse an active search; leave the article list for the
		// categories (or finish in tag filter mode, which has no category list); otherwise use the
		// default. With a footer attached, the list wraps the article adapter in another one.
		if (searchActive && menu != null) {
			MenuItem menuItem = menu.findItem(R.id.mobihelp_menu_item_search_solutions);
			if (menuItem != null) {
				MenuItemCompat.collapseActionView(menuItem);
			}
		} else if (getListView().getAdapter() instanceof ArticleAdapter
				|| (getListView().getAdapter() instanceof WrapperListAdapter
						&& ((WrapperListAdapter) getListView().getAdapter()).getWrappedAdapter() instanceof ArticleAdapter)) {
			if (hasTagFilter) {
				finish();
			} else {
				showCategoryAdapter();	
			}
		} else {				
			super.onBackPressed();
		}
	}

	
	/**
	 * Never synced and no update yet hides both the list and the empty view and leaves the spinner
	 * running. Never synced after an update hides the spinner and shows the empty view. Once
	 * synced, the list is shown.
	 */
	final synchronized void updateListState() {
		if (solutionsNeverSynced) {
			ViewUtils.hide(getListView());
			if (solutionsUpdated) {
				hideProgress();
				ViewUtils.show(getEmptyView());
			} else {
				ViewUtils.hide(getEmptyView());
			}
		} else {
			hideProgress();
			ViewUtils.show(getListView());
			ViewUtils.hide(getEmptyView());
		}
	}
	
	private void addContactUsFooter() {
		LayoutInflater inflater = LayoutInflater.from(this);
		contactUsFooter = inflater.inflate(R.layout.mobihelp_contactus_footer, null, false);
		contactUsButton = (Button) contactUsFooter.findViewById(R.id.mobihelp_support_contact_us);
		contactUsButton.setOnClickListener(solutionClickListener);
		// Footer dividers are turned off for whichever footer is inflated.
		getListView().setFooterDividersEnabled(false);
	}
	
	private void addNeedHelpFooter() {
		LayoutInflater inflater = LayoutInflater.from(this);
		needHelpFooter = inflater.inflate(R.layout.mobihelp_need_help_footer, null, false);
		needMoreHelpButton = (Button) needHelpFooter.findViewById(R.id.mobihelp_support_need_more_help);
		needMoreHelpButton.setOnClickListener(solutionClickListener);
		getListView().setFooterDividersEnabled(false);
	}
	
	final void showContactUsFooter() {
		if (conversationsDisabled) {
			return;
		}
		// Only one footer is shown at a time, so both are removed before this one is added.
		if (getListView().getFooterViewsCount() > 0) {
			getListView().removeFooterView(needHelpFooter);
			getListView().removeFooterView(contactUsFooter);
		}
		// Inflated on demand, for example in tag-filter mode where onCreate inflated only the
		// need-help footer.
		if (contactUsFooter == null) {
			addContactUsFooter();
		}
		getListView().addFooterView(contactUsFooter);
	}
	
	final void removeContactUsFooter() {
		getListView().removeFooterView(contactUsFooter);
	}
	
	/**
	 * Unlike showContactUsFooter, this one does not check conversationsDisabled.
	 */
	final void showNeedHelpFooter() {
		if (getListView().getFooterViewsCount() > 0) {
			getListView().removeFooterView(contactUsFooter);
			getListView().removeFooterView(needHelpFooter);
		}
		if (needHelpFooter == null) {
			addNeedHelpFooter();
		}
		
		getListView().addFooterView(needHelpFooter);
	}

	final void showCategoryAdapter() {
		// The adapter and its matching click listener are always swapped together, so clicks go to
		// folders or articles to match what is shown.
		getListView().setAdapter(categoryAdapter);
		getListView().setOnItemClickListener(folderClickListener);
	}
	
	final void showArticleAdapter() {
		getListView().setAdapter(articleAdapter);
		getListView().setOnItemClickListener(articleClickListener);		
	}
	

	private ListView getListView() {
		if (listView == null) {
			// Looked up once and cached, like the empty view below.
			listView = (ListView) findViewById(R.id.list);			
		}
		return listView;
	}

	
	private View getEmptyView() {
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty);
		}
		return emptyView;
	}
	
	
	final AppConfig getAppConfig() {
		if (appConfig == null) {
			appConfig = new AppConfig(this);
		}
		return appConfig;
	}
	
	final void showProgress() {
		// Skipped when the layout has no progress bar.
		if (progressBar != null) {
			progressBar.show();
		}
	}
	
	private void hideProgress() {
		if (progressBar != null) {
			progressBar.hide();
		}
	}
	
	private void fetchSolutionsIfNeeded() {
		// The network check runs only when solutions were never synced; its result is not used
		// here.
		if (getAppConfig().getSolutionLastUpdatedTime() == null) { 
			MobihelpUtils.isNetworkConnected(this, true);
		}
	}
}
