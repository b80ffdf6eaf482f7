/*
 * Prints each MessageCode with its text by loading three resource bundles by namespace and
 * resolving each code's key in the bundle named by the key's first dot-separated segment.
 */
package com.wellerix.enterprise.messages;

import com.wellerix.enterprise.MessageCode;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.ResourceBundle;

public class MessageCodeMessageEnumerator {
  private static String lookup(Map<String, ResourceBundle> messages, String key) {
    // The namespace is the text before the first dot, so "audit.x" selects the "audit" bundle.
    String namespace = key.split("\\.")[0];

    return messages.get(namespace).getString(key);
  }

  public static void main(String[] args) {
    Map<String, ResourceBundle> messages = Maps.newHashMap();
    messages.put("audit", ResourceBundle.getBundle("audit"));
    messages.put("health", ResourceBundle.getBundle("health"));
    messages.put("activity", ResourceBundle.getBundle("activity"));

    for (MessageCode code : MessageCode.values()) {
      System.out.println(code + " -> " + lookup(messages, code.key));
    }
  }
}
