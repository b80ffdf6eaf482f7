package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.EventAttribute;
import com.google.common.collect.ImmutableList;

/**
 * The {@link EventAttribute}s of the alert publisher that are meant to be rendered
 * in an e-mail message.
 */
public class EmailAttributes {
  public static final ImmutableList<EventAttribute> DISPLAYED_ATTRIBUTES = ImmutableList.of(
      EventAttribute.MONITOR_STARTUP,
      EventAttribute.ROLE,
      EventAttribute.ROLE_TYPE,
      EventAttribute.CLUSTER,
      EventAttribute.CLUSTER_DISPLAY_NAME,
      EventAttribute.SERVICE,
      EventAttribute.SERVICE_DISPLAY_NAME,
      EventAttribute.SERVICE_TYPE,
      EventAttribute.ACTIVITY_ID,
      EventAttribute.ACTIVITY_NAME,
      EventAttribute.USER,
      EventAttribute.HOSTS,
      EventAttribute.PATH,
      EventAttribute.MESSAGE_CODES,
      EventAttribute.COMMAND,
      EventAttribute.COMMAND_ARGS,
      EventAttribute.COMMAND_STATUS,
      EventAttribute.COMMAND_RESULT);

  // Maximum number of values of one attribute listed in full
  public static final int NUM_VALUES_TO_DISPLAY = 4;
}
