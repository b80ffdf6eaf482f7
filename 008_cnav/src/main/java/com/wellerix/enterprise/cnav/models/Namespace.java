package com.wellerix.enterprise.cnav.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

/** A namespace as the server sends it, written back with its properties added. */
public class Namespace {
  private final Map<String, Object> fields = new LinkedHashMap<>();

  @JsonAnySetter
  public void set(String name, Object value) {
    fields.put(name, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getFields() {
    return fields;
  }

  @JsonIgnore
  public String getName() {
    return (String) fields.get("name");
  }

  @JsonIgnore
  public void setProperties(Property[] properties) {
    fields.put("properties", properties);
  }
}
