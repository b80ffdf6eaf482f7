package com.wellerix.enterprise.cnav.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import lombok.SneakyThrows;

public class JsonUtils {

  /**
   * Shared by every caller in the process, so configuration changes affect all later
   * serialization.
   */
  private static ObjectMapper mapper = new ObjectMapper();

  /**
   * Since mapper is static, it's info might persist between test cases.
   * Make sure to call this method at the beginning of any test case
   * that relies on mapper's config state.
   *
   * @param isDebug enables indented output when true
   */
  public static void configure(boolean isDebug) {
    // Passing false turns indentation off again.
    if (!isDebug) {
      mapper.disable(SerializationFeature.INDENT_OUTPUT);
      return;
    }
    mapper.enable(SerializationFeature.INDENT_OUTPUT);
  }

  // Textual JSON nodes are returned as their raw text, everything else is serialized
  @SneakyThrows
  public static String to(Object obj) {
    try {
      String ret;
      if ((obj instanceof JsonNode)
          && ((JsonNode) obj).isTextual()) {
        // Returns the bare string without JSON quotes, so a TextNode "a" gives a, not "a".
        ret = ((JsonNode) obj).textValue();
      } else {
        ret = mapper.writeValueAsString(obj);
      }

      return ret;
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> T from(String jsonStr, Class<T> type) {
    T ret = null;
    if (jsonStr == null) {
      return ret;
    }

    try {
      // A parse failure yields null, the same as a null input, so callers cannot tell the two
      // apart.
      ret = mapper.readValue(jsonStr, type);
    } catch (IOException e) {
      ret = null;
    }
    return ret;
  }
}
