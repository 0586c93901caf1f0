package com.ralrolor.mobihelp.config;

import java.io.File;

/**
 * A file sent as one part of a multipart body. The file may be null; it is then left out.
 */
public class RequestFile {

  private final String name;
  private final File file;

  public RequestFile(String name, File file) {
    this.name = name;
    this.file = file;
  }

  public String getName() {
    return name;
  }

  public File getFile() {
    return file;
  }
}
