/*
 * Binds a work item to the "entities" category; run writes the entities of its query from the
 * client into the item's temp file.
 */
package com.wellerix.enterprise.cnav.pc;

import com.wellerix.enterprise.cnav.NavApiClient;

import java.io.OutputStream;

/** Fetches the entities of one query. */
public class EntitiesWorkItem extends WorkItem {

  public EntitiesWorkItem(NavApiClient provider, int index, String query) {
    super(provider, index, query);
  }

  @Override
  public String getCategory() {
    return "entities";
  }

  @Override
  protected void write(OutputStream outputStream) {
    provider.writeEntities(outputStream, query);
  }
}
