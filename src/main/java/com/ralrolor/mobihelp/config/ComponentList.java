/*
 * Lists the class names of the seven activities, one service and one receiver that the embedding
 * app's manifest must declare. The constructor fills the list, so each new instance starts with
 * the same nine entries in the same order.
 */
package com.ralrolor.mobihelp.config;

import java.util.ArrayList;

/**
 * Components the app's manifest must declare, by fully qualified name.
 */
public class ComponentList extends ArrayList<String> {

  public ComponentList() {
    add("com.ralrolor.mobihelp.activity.SolutionArticleListActivity");
    add("com.ralrolor.mobihelp.activity.SolutionArticleActivity");
    add("com.ralrolor.mobihelp.activity.TicketListActivity");
    add("com.ralrolor.mobihelp.activity.FeedbackActivity");
    add("com.ralrolor.mobihelp.activity.ConversationActivity");
    add("com.ralrolor.mobihelp.activity.InterstitialActivity");
    add("com.ralrolor.mobihelp.activity.AttachmentHandlerActivity");
    add("com.ralrolor.mobihelp.service.MobihelpService");
    add("com.ralrolor.mobihelp.receiver.ConnectivityReceiver");
  }
}
