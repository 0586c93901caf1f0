/*
 * Holds one help article: its String id, the folder it belongs to, a title, a description, a rank
 * that starts at 0 and a position. Each setter returns the same object so calls can be chained, as
 * in new Article().setId(id).setTitle(title).
 */
package com.ralrolor.mobihelp.model;

public class Article {
	  private String id;
	  private String folderId;
	  private String title;
	  private String description;
	  /**
	   * Unlike position, rank is set to 0 explicitly, though both default to 0 anyway.
	   */
	  private int rank = 0;
	  private int position;
	  
	  public String getId()
	  {
	    return this.id;
	  }
	  
	  public Article setId(String id)
	  {
	    this.id = id;
	    return this;
	  }
	  
	  public String getFolderId()
	  {
	    return this.folderId;
	  }
	  
	  public Article setFolderId(String folderId)
	  {
	    this.folderId = folderId;
	    return this;
	  }
	  
	  public String getTitle()
	  {
	    return this.title;
	  }
	  
	  public Article setTitle(String title)
	  {
	    this.title = title;
	    return this;
	  }
	  
	  public String getDescription()
	  {
	    return this.description;
	  }
	  
	  public Article setDescription(String description)
	  {
	    this.description = description;
	    return this;
	  }
	  
	  public int getRank()
	  {
	    return this.rank;
	  }
	  
	  public Article setRank(int rank)
	  {
	    this.rank = rank;
	    return this;
	  }
	  
	  public int getPosition()
	  {
	    return this.position;
	  }
	  
	  public Article setPosition(int position)
	  {
	    this.position = position;
	    return this;
	  }
}
