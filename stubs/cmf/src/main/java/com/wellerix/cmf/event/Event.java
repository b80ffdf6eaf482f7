// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** An event: its text, when it happened, and named attributes with one or more values each. */
public interface Event {

  String getContent();

  Date getTimestamp();

  Map<String, List<String>> getAttributes();
}
