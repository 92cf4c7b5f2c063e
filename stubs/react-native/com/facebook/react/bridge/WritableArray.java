/* Stand-in for React Native's bridge, which is native code that cannot run on the JVM. */
package com.facebook.react.bridge;

public interface WritableArray {

  void pushMap(WritableMap map);

  int size();
}
