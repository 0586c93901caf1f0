/*
 * Deletes the attachment file at the path named in the request. A null or empty path is skipped,
 * and the result of delete is ignored, so a file that is already gone passes without notice.
 */
package com.ralrolor.mobihelp.service.action;

import java.io.File;

import com.ralrolor.mobihelp.service.request.DeleteFileRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class DeleteFileHandler extends BaseHandler {

  @Override
  public void handle(ServiceRequest message) {
    String path = ((DeleteFileRequest) message).getAttachmentPath();
    if(path != null && !path.isEmpty()) {
      File file = new File(path);
      file.delete();
    }
  }

  @Override
  public void initialize() {
  }
}
