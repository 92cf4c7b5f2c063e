/* Stand-in for React Native's bridge, which is native code that cannot run on the JVM. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<WritableMap> maps = new ArrayList<>();

  @Override
  public void pushMap(WritableMap map) {
    maps.add(map);
  }

  @Override
  public int size() {
    return maps.size();
  }

  @Override
  public String toString() {
    return maps.toString();
  }
}
