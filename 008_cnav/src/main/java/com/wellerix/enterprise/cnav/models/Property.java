package com.wellerix.enterprise.cnav.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/** A namespace property as the server sends it; every field is kept and written back. */
public class Property {
  private final Map<String, Object> fields = new LinkedHashMap<>();

  @JsonAnySetter
  public void set(String name, Object value) {
    fields.put(name, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getFields() {
    return fields;
  }
}
