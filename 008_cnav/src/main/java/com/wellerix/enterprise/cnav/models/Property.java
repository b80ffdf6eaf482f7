package com.wellerix.enterprise.cnav.models;

import java.util.LinkedHashMap;

/** A namespace property as the server sends it; every field is kept and written back. */
public class Property extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
