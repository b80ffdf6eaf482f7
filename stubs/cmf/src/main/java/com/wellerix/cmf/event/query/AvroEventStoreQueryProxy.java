// Stands in for the management server's event store client API (com.wellerix.cmf.event.query), which cannot be had here.
package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.avro.AvroEvent;
import com.wellerix.cmf.event.avro.AvroEventConverter;
import com.wellerix.cmf.event.avro.AvroEventStoreAPI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/** Queries a remote event store over Avro HTTP. */
public class AvroEventStoreQueryProxy implements EventStoreQueryAPI {

  private final AvroEventStoreAPI client;

  public AvroEventStoreQueryProxy(String host, int httpPort, int timeoutMillis) {
    try {
      HttpTransceiver transceiver = new HttpTransceiver(new URL("http", host, httpPort, "/"));
      transceiver.setTimeout(timeoutMillis);
      client = SpecificRequestor.getClient(AvroEventStoreAPI.class, transceiver);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** @throws UncheckedIOException when the store cannot be reached */
  @Override
  public EventQueryResult doQuery(EventQuery query) {
    List<AvroEvent> found;
    try {
      found = client.queryEvents(AvroEventConverter.toAvro(query));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    List<Event> events = new ArrayList<Event>();
    for (AvroEvent event : found) {
      events.add(AvroEventConverter.fromAvro(event));
    }
    return new EventQueryResult(events);
  }
}
