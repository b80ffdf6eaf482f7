package com.wellerix.enterprise.cnav.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A source entity as the server sends it; every field is kept and written back. */
public class Source {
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
  public String getIdentity() {
    return Objects.toString(fields.get("identity"), null);
  }

  @JsonIgnore
  public String getSourceType() {
    return Objects.toString(fields.get("sourceType"), null);
  }
}
