package com.wellerix.enterprise.cnav.models;

import java.util.LinkedHashMap;

/** A namespace as the server sends it, written back with its properties added. */
public class Namespace extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  public String getName() {
    return (String) get("name");
  }

  public void setProperties(Property[] properties) {
    put("properties", properties);
  }
}
