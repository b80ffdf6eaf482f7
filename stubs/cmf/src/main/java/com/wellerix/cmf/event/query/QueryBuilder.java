// Stands in for the management server's event store client API (com.wellerix.cmf.event.query), which cannot be had here.
package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.EventAttribute;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Builds an {@link EventQuery}; the builder can be changed and built again. */
public class QueryBuilder {

  /** How a clause joins the query. */
  public enum Operator {
    /** The event must match the clause. */
    AND
  }

  private final List<Map.Entry<String, String>> terms = new ArrayList<Map.Entry<String, String>>();
  private long persistStart = 0;
  private long persistEnd = Long.MAX_VALUE;

  public QueryBuilder addTermClause(EventAttribute attribute, String value, Operator operator) {
    terms.add(new AbstractMap.SimpleImmutableEntry<String, String>(attribute.name(), value));
    return this;
  }

  public QueryBuilder setPersistInterval(long startMillis, long endMillis) {
    this.persistStart = startMillis;
    this.persistEnd = endMillis;
    return this;
  }

  public EventQuery build() {
    return new EventQuery(terms, persistStart, persistEnd);
  }
}
