package com.wellerix.enterprise.cnav.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** A page of relations: {"cursorMark":"…","results":[{…},…]}. */
@Data
public class RelationsWithCursorMark implements ObjectsWithCursorMark {
  private String cursorMark;
  private List<Map<String, Object>> results;

  @JsonIgnore
  @Override
  public List<Map<String, Object>> getObjects() {
    return results;
  }
}
