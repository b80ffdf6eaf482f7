// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An {@link Event} holding its own copy of the attributes. */
public class SimpleEvent implements Event {

  private final String content;
  private final Date timestamp;
  private final Map<String, List<String>> attributes;

  public SimpleEvent(String content, Date timestamp, Map<String, List<String>> attributes) {
    this.content = content;
    this.timestamp = timestamp;
    this.attributes = new HashMap<String, List<String>>();
    for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
      this.attributes.put(e.getKey(), new ArrayList<String>(e.getValue()));
    }
  }

  /** A copy of {@code base} with the attribute {@code key} set to the single {@code value}. */
  public SimpleEvent(Event base, String key, String value) {
    this(base.getContent(), base.getTimestamp(), base.getAttributes());
    List<String> values = new ArrayList<String>();
    values.add(value);
    attributes.put(key, values);
  }

  @Override
  public String getContent() {
    return content;
  }

  @Override
  public Date getTimestamp() {
    return timestamp;
  }

  @Override
  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "SimpleEvent{content=" + content + ", timestamp=" + timestamp
        + ", attributes=" + attributes + "}";
  }
}
