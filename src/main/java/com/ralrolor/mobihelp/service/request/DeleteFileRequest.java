/*
 * Request carrying one file path, exchanged as JSON under attachmentPath; the class only holds the
 * path and deletes nothing itself.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.serialization.JsonType;

/**
 * Asks for a local file, such as a removed attachment, to be deleted.
 */
@JsonType(jsonName = "DeleteFileRequest")
public class DeleteFileRequest extends ServiceRequest {
  /**
   * May be null, and nothing here checks that the path exists.
   */
  private String attachmentPath;

  @JsonGetter(jsonKey = "attachmentPath")
  public String getAttachmentPath() {
    return attachmentPath;
  }

  @JsonSetter(jsonKey = "attachmentPath")
  public void setAttachmentPath(String attachmentPath) {
    this.attachmentPath = attachmentPath;
  }
}
