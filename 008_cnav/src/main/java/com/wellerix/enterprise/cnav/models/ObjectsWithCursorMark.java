package com.wellerix.enterprise.cnav.models;

import java.util.Collection;

/** One page of a paging call: its objects (maps) and the cursor mark of the next page. */
public interface ObjectsWithCursorMark {
  String getCursorMark();

  Collection getObjects();
}
