/*
 * Binds a work item to the "relations" category; run writes the relations of its query from the
 * client into the item's temp file.
 */
package com.wellerix.enterprise.cnav.pc;

import com.wellerix.enterprise.cnav.NavApiClient;

import java.io.OutputStream;

/** Fetches the relations of one source. */
public class RelationsWorkItem extends WorkItem {

  public RelationsWorkItem(NavApiClient provider, int index, String query) {
    super(provider, index, query);
  }

  @Override
  public String getCategory() {
    return "relations";
  }

  @Override
  protected void write(OutputStream outputStream) {
    provider.writeRelations(outputStream, query);
  }
}
