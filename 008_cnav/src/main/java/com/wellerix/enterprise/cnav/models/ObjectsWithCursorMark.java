package com.wellerix.enterprise.cnav.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One page of a paging call, {"cursorMark":"…","results":[{…},…]}: its objects (maps) and the
 * cursor mark of the next page.
 */
@Data
public abstract class ObjectsWithCursorMark {
  private String cursorMark;
  private List<Map<String, Object>> results;

  @JsonIgnore
  public List<Map<String, Object>> getObjects() {
    return results;
  }
}
