/* Stand-in for React Native's bridge, which is native code that cannot run on the JVM. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map handed to the JS side; it holds what was put in it. */
public class WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public String getString(String key) {
    return (String) values.get(key);
  }

  /**
   * A missing key throws NullPointerException here; React Native's native map throws
   * NoSuchKeyException.
   */
  public int getInt(String key) {
    return (Integer) values.get(key);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
