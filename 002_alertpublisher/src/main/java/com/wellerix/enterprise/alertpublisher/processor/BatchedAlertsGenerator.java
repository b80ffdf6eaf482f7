package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates {@link BatchedAlerts} from an aggregated/grouped exchange.<br/>
 * <br/>
 * The grouped exchanges are read as a List from the {@link Exchange#GROUPED_EXCHANGE}
 * property. The group exchanges look like Exchange objects, with Message payloads.  You
 * can get the actual Event object from the body of those okay.
 */
public class BatchedAlertsGenerator implements Processor {
  private static final Logger LOG =
      LoggerFactory.getLogger(BatchedAlertsGenerator.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));
  
  /**
   * Generates a BatchedAlerts object for the group and sets it as the body of the 
   * message.
   */
  @Override
  public void process(Exchange exchange) throws Exception {
    List<?> groupedExchanges = exchange.getProperty(Exchange.GROUPED_EXCHANGE, List.class);
    String trigger = exchange.getProperty(Exchange.AGGREGATED_COMPLETED_BY, String.class);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Exchange triggered by " + trigger);
    }
    BatchedAlerts batch = new BatchedAlerts();
    
    for (Object o : groupedExchanges) {
      // Sanity check -- did somebody add another group exchange strategy?
      if (!(o instanceof Exchange)) {
        THROTTLED_LOG.warn("Object in Exchange.GROUPED_EXCHANGE is not an Exchange object");
        continue;
      }
      
      Exchange batchExchange = (Exchange) o;
      Message message = batchExchange.getIn();
      
      Event alert = message.getBody(Event.class);
      if (null == alert) {
        THROTTLED_LOG.warn("Could not pull Event object out of message body");
        continue;
      }
      
      batch.addAlert(alert);
    }
    exchange.getIn().setBody(batch);
  }
}
