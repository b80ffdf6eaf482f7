package com.wellerix.enterprise.cnav.models;

import java.util.LinkedHashMap;
import java.util.Objects;

/** A source entity as the server sends it; every field is kept and written back. */
public class Source extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  public String getIdentity() {
    return Objects.toString(get("identity"), null);
  }

  public String getSourceType() {
    return Objects.toString(get("sourceType"), null);
  }
}
