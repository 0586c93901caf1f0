package com.ralrolor.mobihelp;

/**
 * Subject and description to prefill the feedback screen with (Mobihelp.showFeedback).
 */
public class FeedbackRequest {

  private final String subject;
  private final String description;

  public FeedbackRequest(String subject, String description) {
    this.subject = subject;
    this.description = description;
  }

  public String getSubject() {
    return subject;
  }

  public String getDescription() {
    return description;
  }
}
