package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ConversationAdapter;
import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.e.image.ImageCache;
import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.service.request.SetTicketStatusRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One ticket's thread. The notes come from TicketStore and are reloaded whenever the notes URI
 * changes; the bottom bar follows the ticket status (open: reply box, 4 resolved: close or reply,
 * 5 closed: new conversation). While resumed the ticket is polled with a growing interval.
 */
public class ConversationActivity extends BaseActionBarActivity {

    /** Image picker request code, the one ConversationAttachClickListener passes. */
    static final int PICK_IMAGE_REQUEST = 1;

    String ticketId;
    EditText replyInput;
    /** Set once the user chose to reply to a resolved ticket; the stored status is then not re-read. */
    boolean statusChanged;

    View.OnClickListener sendClickListener = new ConversationSendClickListener(this);
    View.OnClickListener attachClickListener = new ConversationAttachClickListener(this);
    View.OnClickListener closeClickListener = new ConversationCloseClickListener(this);
    View.OnClickListener replyClickListener = new ConversationReplyClickListener(this);
    View.OnClickListener feedbackClickListener = new ConversationFeedbackClickListener(this);

    private String ticketStatus;
    private ConversationPollTimer pollTimer;
    private final List notes = new ArrayList();
    private ConversationAdapter adapter;
    private TicketStore ticketStore;
    private View replyGroup;
    private View resolvedGroup;
    private View closedGroup;

    private final ContentObserver notesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadNotes();
            updateConversationState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ticketId = intent.getStringExtra("ticket_id");
        ticketStore = new TicketStore(this);

        setContentView(R.layout.mobihelp_activity_conversation);
        MobihelpUtils.setupActionBar(this, 0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(intent.getStringExtra("ticket_desc"));
        }
        MobihelpUtils.addPoweredByFooter(this);

        replyInput = (EditText) findViewById(R.id.mobihelp_conversation_reply_input);
        replyGroup = findViewById(R.id.mobihelp_conversation_reply_group);
        resolvedGroup = findViewById(R.id.mobihelp_conversation_resolved_group);
        closedGroup = findViewById(R.id.mobihelp_conversation_closed_group);
        findViewById(R.id.mobihelp_conversation_send_button).setOnClickListener(sendClickListener);
        findViewById(R.id.mobihelp_conversation_attach_button).setOnClickListener(attachClickListener);
        findViewById(R.id.mobihelp_conversation_close_button).setOnClickListener(closeClickListener);
        findViewById(R.id.mobihelp_conversation_reply_button).setOnClickListener(replyClickListener);
        findViewById(R.id.mobihelp_conversation_new_button).setOnClickListener(feedbackClickListener);

        adapter = new ConversationAdapter(this, notes, new ImageCache(), loadSolutionIds());
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(TicketStore.notesUri, false, notesObserver);
        loadNotes();
        updateConversationState();
        // The notes on screen count as read.
        SetTicketStatusRequest markReadRequest = new SetTicketStatusRequest();
        markReadRequest.setTicketId(ticketId);
        MessageStore.enqueue(this, markReadRequest);
        schedulePoll(14000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(notesObserver);
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Intent attachIntent = new Intent(this, AttachmentHandlerActivity.class);
            attachIntent.setData(data.getData());
            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            attachIntent.putExtra("ticket_id", ticketId);
            startActivity(attachIntent);
        }
    }

    /**
     * Polls the ticket now and once more after intervalMillis; the timer then schedules the next
     * round with twice the interval.
     */
    void schedulePoll(long intervalMillis) {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = new ConversationPollTimer(this, intervalMillis, intervalMillis, intervalMillis);
        pollTimer.start();
    }

    boolean isReplyValid() {
        if (replyInput.getText().toString().trim().isEmpty()) {
            replyInput.setError(getString(R.string.mobihelp_error_reply_empty));
            return false;
        }
        return true;
    }

    /**
     * Takes the given status for this screen ("2": open again) so the reply box is offered.
     */
    void startReply(String status) {
        ticketStatus = status;
        replyInput.requestFocus();
    }

    /**
     * Shows the bottom bar for the ticket status: 5 closed, 4 resolved, any other open.
     */
    void updateConversationState() {
        if (!statusChanged) {
            Ticket ticket = ticketStore.getTicket(ticketId);
            if (ticket != null) {
                ticketStatus = ticket.getStatus();
            }
        }
        boolean closed = "5".equals(ticketStatus);
        boolean resolved = "4".equals(ticketStatus);
        closedGroup.setVisibility(closed ? View.VISIBLE : View.GONE);
        resolvedGroup.setVisibility(resolved ? View.VISIBLE : View.GONE);
        replyGroup.setVisibility(!closed && !resolved ? View.VISIBLE : View.GONE);
    }

    private void loadNotes() {
        Cursor cursor = ticketStore.queryNotesByTicket(ticketId);
        notes.clear();
        notes.addAll(TicketStore.cursorToNotes(cursor));
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Ids of the stored articles, so agent links to them open in the article screen.
     */
    private Set<Long> loadSolutionIds() {
        Set<Long> ids = new HashSet<Long>();
        Cursor cursor = new ArticleStore(this).queryArticleIds();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }
}
