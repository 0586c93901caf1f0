package com.ralrolor.mobihelp;

/**
 * The embedding app's account information and display options, handed to Mobihelp.init().
 */
public class MobihelpConfig {

  /**
   * Which identity fields the feedback screen asks for.
   */
  public enum FeedbackType {
    NAME_AND_EMAIL_REQUIRED, EMAIL_REQUIRED_NAME_OPTIONAL, ANONYMOUS
  }

  private String domain;
  private String appId;
  private String appSecret;
  private boolean hideFooterRequested;
  private boolean launchConversationAfterTicketCreation;
  private FeedbackType feedbackType = FeedbackType.NAME_AND_EMAIL_REQUIRED;

  /**
   * @param domain the help desk's address including the protocol, e.g. "https://support.example.com"
   */
  public MobihelpConfig(String domain, String appId, String appSecret) {
    this.domain = domain;
    this.appId = appId;
    this.appSecret = appSecret;
  }

  public String getDomain() {
    return domain;
  }

  public String getAppId() {
    return appId;
  }

  public String getAppSecret() {
    return appSecret;
  }

  public boolean isHideFooterRequested() {
    return hideFooterRequested;
  }

  public void setHideFooterRequested(boolean hideFooterRequested) {
    this.hideFooterRequested = hideFooterRequested;
  }

  public boolean isLaunchConversationAfterTicketCreation() {
    return launchConversationAfterTicketCreation;
  }

  public void setLaunchConversationAfterTicketCreation(boolean launch) {
    this.launchConversationAfterTicketCreation = launch;
  }

  public FeedbackType getFeedbackType() {
    return feedbackType;
  }

  public void setFeedbackType(FeedbackType feedbackType) {
    this.feedbackType = feedbackType;
  }
}
