// Stands in for the management server's event store protocol code (com.wellerix.cmf.event.avro), which cannot be had here.
package com.wellerix.cmf.event.avro;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.query.EventQuery;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Converts events and queries to and from their Avro records. */
public class AvroEventConverter {

  private AvroEventConverter() {
  }

  public static AvroEvent toAvro(Event event) {
    return new AvroEvent(event.getContent(), event.getTimestamp().getTime(),
        event.getAttributes());
  }

  public static Event fromAvro(AvroEvent event) {
    return new SimpleEvent(event.getContent(), new Date(event.getTimestamp()),
        event.getAttributes());
  }

  public static AvroEventQuery toAvro(EventQuery query) {
    List<AvroTermClause> terms = new ArrayList<AvroTermClause>();
    for (Map.Entry<String, String> term : query.getTerms()) {
      terms.add(new AvroTermClause(term.getKey(), term.getValue()));
    }
    return new AvroEventQuery(terms, query.getPersistStart(), query.getPersistEnd());
  }

  public static EventQuery fromAvro(AvroEventQuery query) {
    List<Map.Entry<String, String>> terms = new ArrayList<Map.Entry<String, String>>();
    for (AvroTermClause term : query.getTerms()) {
      terms.add(new AbstractMap.SimpleImmutableEntry<String, String>(term.getAttribute(),
          term.getValue()));
    }
    return new EventQuery(terms, query.getPersistStart(), query.getPersistEnd());
  }
}
