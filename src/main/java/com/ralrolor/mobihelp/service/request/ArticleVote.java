/*
 * Request naming an article by id and the direction of the vote, both exchanged as JSON under
 * articleId and upvote.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * A thumbs-up or thumbs-down for one article.
 */
@JsonType(jsonName = "ArticleVote")
public class ArticleVote extends ServiceRequest {
  private String articleId;
  /**
   * False, meaning a downvote, until setUpvote(true) is called.
   */
  private boolean upvote;

  @JsonGetter(jsonKey = "articleId")
  public String getArticleId() {
    return articleId;
  }

  @JsonSetter(jsonKey = "articleId")
  public void setArticleId(String articleId) {
    this.articleId = articleId;
  }

  @JsonGetter(jsonKey = "upvote")
  public boolean isUpvote() {
    return upvote;
  }

  @JsonSetter(jsonKey = "upvote")
  public void setUpvote(boolean upvote) {
    this.upvote = upvote;
  }
}
