package com.wellerix.enterprise;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up user-facing texts in the {@code com.wellerix.enterprise.translations} bundle and
 * fills in their {@link MessageFormat} arguments.
 */
public class Translator {

  public static final String BUNDLE_NAME = "com.wellerix.enterprise.translations";

  private Translator() {
  }

  /**
   * Returns the text of {@code key} with {@code args} filled in.
   *
   * @throws java.util.MissingResourceException if the bundle has no such key
   */
  public static String t(String key, Object... args) {
    String pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
    return MessageFormat.format(pattern, args);
  }
}
