// Stands in for the management server's event store client API (com.wellerix.cmf.event.query), which cannot be had here.
package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.SystemTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Events whose attributes hold every term value and whose persist timestamp lies in
 * [persistStart, persistEnd].
 */
public class EventQuery {

  private final List<Map.Entry<String, String>> terms;
  private final long persistStart;
  private final long persistEnd;

  public EventQuery(List<Map.Entry<String, String>> terms, long persistStart, long persistEnd) {
    this.terms = new ArrayList<Map.Entry<String, String>>(terms);
    this.persistStart = persistStart;
    this.persistEnd = persistEnd;
  }

  /** (attribute, value) pairs, all required. */
  public List<Map.Entry<String, String>> getTerms() {
    return terms;
  }

  public long getPersistStart() {
    return persistStart;
  }

  public long getPersistEnd() {
    return persistEnd;
  }

  /** The query in Lucene's syntax, e.g. {@code +ALERT:true +_persist_timestamp:[1 TO 2]}. */
  public String getLuceneQuery() {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> term : terms) {
      query.append('+').append(term.getKey()).append(':').append(term.getValue()).append(' ');
    }
    return query.append('+').append(SystemTag.PERSIST_TIMESTAMP.getTagName()).append(":[")
        .append(persistStart).append(" TO ").append(persistEnd).append(']').toString();
  }
}
