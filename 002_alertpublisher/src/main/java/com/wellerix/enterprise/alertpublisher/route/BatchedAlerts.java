/*
 * Collects alert events in arrival order and tracks the newest and oldest alert by timestamp while
 * they are added. Each addAlert call appends to the list and updates both extremes, so the getters
 * reflect everything added so far.
 */
package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.cmf.event.Event;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

/**
 * Container that can compact multiple alerts into a single object.
 */
public class BatchedAlerts {

  private final List<Event> alerts;
  private Date newestTimestamp;
  private Date oldestTimestamp;
  private Event newestAlert;
  private Event oldestAlert;

  public BatchedAlerts() {
    this.alerts = Lists.newArrayList();
    // include all
    this.newestTimestamp = new Date(0);
    this.oldestTimestamp = new Date(Long.MAX_VALUE);
    this.newestAlert = null;
    this.oldestAlert = null;
  }

  public void addAlert(Event alert) {
    alerts.add(alert);

    // Comparisons are strict, so on equal timestamps the earlier added alert stays; with
    // timestamps 10, 5, 10 the newest is the first and the oldest the second.
    Date timeStamp = alert.getTimestamp();
    if (timeStamp.after(newestTimestamp)) {
      newestTimestamp = timeStamp;
      newestAlert = alert;
    }

    if (timeStamp.before(oldestTimestamp)) {
      oldestTimestamp = timeStamp;
      oldestAlert = alert;
    }
  }

  public List<Event> getAlerts() {
    return alerts;
  }

  public Date getNewestTimestamp() {
    return newestTimestamp;
  }

  public Date getOldestTimestamp() {
    return oldestTimestamp;
  }


  public Event getOldestAlert() {
    return oldestAlert;
  }


  public Event getNewestAlert() {
    return newestAlert;
  }
  

  public int getNumAlerts() {
    return alerts.size();
  }
}
