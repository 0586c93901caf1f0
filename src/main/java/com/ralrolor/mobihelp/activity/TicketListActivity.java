/*
 * Lists the user's tickets from a cursor loader and opens either a conversation or the feedback
 * form. onCreate leaves at once when support is unavailable, opens feedback when there are no
 * tickets, then wires the adapter and listeners and starts a session. onResume restarts loader 1,
 * so the list reloads each time the screen comes back. Each result switches between the list and
 * the empty view and gives the adapter the loader's unread counts before swapping the cursor.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.TicketListAdapter;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.loader.TicketListLoader;

public class TicketListActivity extends BaseActionBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Both listeners keep this activity and call back into openConversation and openFeedback.
     */
    AdapterView.OnItemClickListener itemClickListener = new TicketItemClickListener(this);

    View.OnClickListener emptyClickListener = new TicketContactUsClickListener(this);

    private TicketListAdapter adapter;
    private AppConfig appConfig;
    private View emptyView;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = new AppConfig(this);
        if (appConfig.isUnavailable()) {
            MobihelpUtils.showSupportDisabledToast(this);
            // Returning right after finish means no layout is set and no session is started.
            finish();
            return;
        }
        if (!appConfig.hasTickets()) {
            // Feedback opens on top while onCreate carries on, so pressing back on the form
            // returns to this list.
            openFeedback();
        }

        setContentView(R.layout.mobihelp_activity_ticket_list);
        MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_tickets_list);
        MobihelpUtils.addPoweredByFooter(this);

        // The adapter starts with no cursor; the loader supplies one through onLoadFinished.
        adapter = new TicketListAdapter(this, null, 0, null);

        if (getListView() != null) {
            getListView().setAdapter(adapter);
            getListView().setOnItemClickListener(itemClickListener);
        }

        if (getEmptyView() != null) {
            // Hidden until the first load result decides between the list and the empty view.
            getEmptyView().setVisibility(View.GONE);
            getEmptyView().setOnClickListener(emptyClickListener);
        }
    
        MobihelpUtils.startSession(this);
        MobihelpUtils.sendDefaultEvent(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike initLoader, restartLoader always builds a new TicketListLoader, so changes made
        // while away show on return.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mobihelp_ticket_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mobihelp_menu_item_contact_us) {
            openFeedback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void openConversation(long ticketid, String subject, String lastRepliedTime) {
        Intent intent = new Intent(this, ConversationActivity.class);
        // The id goes as a string. The keys, including "tickt_time" exactly as spelled, must match
        // what the receiving activity reads.
        intent.putExtra("ticket_id", Long.toString(ticketid));
        intent.putExtra("ticket_desc", subject);
        intent.putExtra("tickt_time", lastRepliedTime);

        startActivity(intent);
    }

    /**
     * The id and args are ignored because this screen has only one loader.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new TicketListLoader(this);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateListForCursor(loader, data);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateListForCursor(Loader loader, Cursor cursor) {
        // A null cursor leaves visibility unchanged; a count of 0 shows the empty view, whose tap
        // opens feedback.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                setListShown(false);
            } else {
                setListShown(true);
            }
        }
        // Unread counts are handed to the adapter before the cursor swap, so rows bound from the new
        // cursor already see them.
        if ( adapter != null && adapter instanceof TicketListAdapter && loader instanceof TicketListLoader ) {
            adapter.setUnreadCounts(((TicketListLoader) loader).getUnreadCounts());
        }
        adapter.swapCursor(cursor);
    }

    /**
     * The loader's cursor is about to become invalid, so the adapter must drop it here.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Looked up once and cached. Null when the layout has no R.id.list, which every caller checks.
     */
    protected ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(R.id.list);
        }
        return listView;
    }
    
    protected View getEmptyView() {
        if (emptyView == null) {
            emptyView = findViewById(R.id.empty);
        }
        return emptyView;
    } 
    
    private void setListVisibility(int visibility) {
        if (getListView() != null) {
            getListView().setVisibility(visibility);
        }
    }
    
    private void setEmptyVisibility(int visibility) {
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(visibility);
        }
    }
    
    /**
     * The list and the empty view are always set to opposite visibility.
     */
    private void setListShown(boolean isShown) {
        if (isShown) {
            setListVisibility(View.VISIBLE);
            setEmptyVisibility(View.GONE);
        } else {
            setListVisibility(View.GONE);
            setEmptyVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-visible so TicketContactUsClickListener can call it. Feedback opens on top without
     * finishing this screen.
     */
    final void openFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class));

    }
}
