/*
 * Runs on its own thread after a ticket is created: it waits two seconds, asks the owning action
 * to build the auto-reply note and inserts that note into the given store.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.model.Conversation;

class AutoReplyTask implements Runnable{

    final String ticketId;
    final CreateTicketAction owner;
    final TicketStore database;

    AutoReplyTask(CreateTicketAction owner,String ticketId,TicketStore database){
        this.ticketId = ticketId;
        this.owner = owner;
        this.database = database;
    }


    @Override
    public void run() {

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        Conversation autoReply = owner.createAutoReply(ticketId);
        database.insertNote(autoReply);
    }
}
