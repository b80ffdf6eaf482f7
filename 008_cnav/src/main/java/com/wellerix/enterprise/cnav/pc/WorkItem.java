package com.wellerix.enterprise.cnav.pc;

import com.wellerix.enterprise.cnav.NavApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One query of a category, run in the background. Its output is buffered in a temp file until the
 * manager copies it into the archive.
 */
public abstract class WorkItem {
  protected final NavApiClient provider;
  private final int index;
  protected final String query;
  private volatile File buffer;

  protected WorkItem(NavApiClient provider, int index, String query) {
    this.provider = provider;
    this.index = index;
    this.query = query;
  }

  public int getIndex() {
    return index;
  }

  public abstract String getCategory();

  /** Writes the item's objects into the stream and closes it. */
  protected abstract void write(OutputStream outputStream) throws IOException;

  File run() throws IOException {
    buffer = File.createTempFile("cnav-" + getCategory() + "-" + index + "-", ".json");
    try (OutputStream os = new FileOutputStream(buffer)) {
      write(os);
    }
    return buffer;
  }

  void delete() {
    if (buffer != null) {
      buffer.delete();
    }
  }
}
