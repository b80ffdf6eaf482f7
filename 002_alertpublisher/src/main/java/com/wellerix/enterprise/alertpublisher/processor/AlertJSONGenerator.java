/*
 * Turns a Camel message whose body is a batch of alerts into a pretty-printed JSON array string,
 * with one object per alert. process reads the body, batchToJSON walks the alerts, and
 * alertToJSONObject builds each nested map. Each map has a header of version 2 and type alert, and
 * a body.alert section holding source, timestamp, content and attributes. When the body cannot be
 * read as a batch, the message is left unchanged.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.util.DefaultPrettyPrinter;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Processor is a Camel concept. It just points to a bean that implements the
 * "process()" method and can be chained with other processors.
 * Accepts "Message" and transforms the body to some other object with the
 * "setBody()" method.
 */
@ManagedResource(description="Cloudera - Alert->JSON processor")
public class AlertJSONGenerator implements Processor {

  /**
   * Returns null for a null event; batchToJSON adds that null to the array, so it serializes as a
   * JSON null entry.
   */
  private Map<String, Object> alertToJSONObject(Event event) {
    if (event == null) {
      return null;
    }

    Map<String, Object> rootObject = Maps.newHashMap();

    Map<String, Object> headerObject = Maps.newHashMap();
    headerObject.put("version", 2);
    headerObject.put("type", "alert");
    rootObject.put("header", headerObject);

    Map<String, Object> eventObject = Maps.newHashMap();

    // event -> body -> alert -> source
    String url = EventUtil.getURL(event);
    if (url != null) {
      eventObject.put("source", EventUtil.getURL(event));
    }

    // event -> body -> alert -> timestamp
    Map<String, Object> timestampObject = Maps.newHashMap();
    // epochMs is the event Date in milliseconds, and iso8601 is the string EventUtil produces for
    // the event.
    timestampObject.put("epochMs", event.getTimestamp().getTime());
    timestampObject.put("iso8601", EventUtil.getISO8601Timestamp(event));
    eventObject.put("timestamp", timestampObject);

    // event -> body -> alert -> content
    eventObject.put("content", event.getContent());

    // event -> body -> alert -> attributes
    Map<String, Object> attributes = Maps.newHashMap(event.getAttributes());
    // These removals act on a copy of the attribute map, so the event itself is untouched. The
    // timestamp and URL are dropped because they already appear under timestamp and source.
    attributes.remove(EventUtil.ISO8601_TIMESTAMP);
    attributes.remove(EventAttribute.URL.name());

    // Replace the healthTestResults attribute with a structured version
    // with full fidelity for the test results
    Object jsonHealthTestResults = attributes.remove(EventAttribute.HEALTH_TEST_RESULTS.name());
    // The raw test results are always removed. The structured list is put back only when
    // extraction finds at least one result; otherwise the key is absent from the output.
    if (jsonHealthTestResults != null) {
      List<HealthEvent.HealthEventTestResult> testResults = HealthEventSerializer.extractHealthEventTestResults(event);
      if (!testResults.isEmpty()) {
        attributes.put(EventAttribute.HEALTH_TEST_RESULTS.name(), testResults);
      }
    }
    eventObject.put("attributes", attributes);

    // event -> body -> alert
    Map<String, Object> bodyObject = Maps.newHashMap();
    bodyObject.put("alert", eventObject);

    rootObject.put("body", bodyObject);

    return rootObject;
  }

  /**
   * Pretty printing is set on the generator, and writeValue receives that generator so its output
   * is indented. The StringWriter then holds the text that replaces the body.
   */
  @Override
  public void process(Exchange exchange) throws Exception {
    Message message = exchange.getIn();

    StringWriter writer = new StringWriter();
    ObjectMapper mapper = new ObjectMapper();

    JsonGenerator jsonGenerator =
        mapper.getJsonFactory().createJsonGenerator(writer);
    jsonGenerator.setPrettyPrinter(new DefaultPrettyPrinter());

    BatchedAlerts batch = message.getBody(BatchedAlerts.class);
    List<Map<String, Object>> json = batchToJSON(batch);

    // With no batch, the body stays as it was instead of becoming JSON.
    if (json != null) {
      mapper.writeValue(jsonGenerator, json);
      message.setBody(writer.toString());
    }
  }

  private List<Map<String, Object>> batchToJSON(BatchedAlerts batch) {
    if (batch == null) {
      return null;
    }

    List<Map<String, Object>> result = Lists.newArrayList();
    for (Event alert : batch.getAlerts()) {
      result.add(alertToJSONObject(alert));
    }
    return result;
  }
}
