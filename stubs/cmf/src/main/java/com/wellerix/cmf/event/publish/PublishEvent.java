// Stands in for the management server's event publishing (com.wellerix.cmf.event.publish), which cannot be had here.
package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.SimpleEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code PublishEvent <host> <port> <content> [ATTRIBUTE=value ...]}: publishes one event to the
 * event store's binary port; an attribute given several times gets several values.
 */
public class PublishEvent {

  public static void main(String[] args) {
    if (args.length < 3) {
      System.err.println("Usage: PublishEvent <host> <port> <content> [ATTRIBUTE=value ...]");
      System.exit(1);
    }
    Map<String, List<String>> attributes = new HashMap<String, List<String>>();
    for (int i = 3; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      String key = args[i].substring(0, eq);
      if (!attributes.containsKey(key)) {
        attributes.put(key, new ArrayList<String>());
      }
      attributes.get(key).add(args[i].substring(eq + 1));
    }
    EventStorePublishAPI store =
        AvroEventStorePublishProxy.newSynchronous(args[0], Integer.parseInt(args[1]));
    System.out.println(store.publishEvent(new SimpleEvent(args[2], new Date(), attributes)));
    System.exit(0);
  }
}
