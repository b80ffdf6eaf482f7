// Stands in for the management server's event store client API (com.wellerix.cmf.event.publish), which cannot be had here.
package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.avro.AvroEventConverter;
import com.wellerix.cmf.event.avro.AvroEventStoreAPI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/**
 * Publishes to a remote event store over Avro's binary (Netty) transport. It connects on the
 * first publish and again after a failed one.
 */
public class AvroEventStorePublishProxy implements EventStorePublishAPI {

  private final InetSocketAddress address;
  private NettyTransceiver transceiver;
  private AvroEventStoreAPI client;

  private AvroEventStorePublishProxy(InetSocketAddress address) {
    this.address = address;
  }

  /** A proxy whose publishEvent returns once the store has answered. */
  public static EventStorePublishAPI newSynchronous(String host, int port) {
    return new AvroEventStorePublishProxy(new InetSocketAddress(host, port));
  }

  /** @throws UncheckedIOException when the store cannot be reached */
  @Override
  public synchronized boolean publishEvent(Event event) {
    try {
      if (client == null) {
        transceiver = new NettyTransceiver(address);
        client = SpecificRequestor.getClient(AvroEventStoreAPI.class, transceiver);
      }
      return client.publishEvent(AvroEventConverter.toAvro(event));
    } catch (IOException e) {
      if (transceiver != null) {
        transceiver.close();
      }
      transceiver = null;
      client = null;
      throw new UncheckedIOException(e);
    }
  }
}
