/* Stand-in for React Native's bridge, which is native code that cannot run on the JVM. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/** An Android context that also reaches the JS modules the host set on it. */
public class ReactContext extends ContextWrapper {
  private final Map<Class<?>, Object> jsModules = new HashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  /** The host's part: the JS-side implementation of a JS module. */
  public <T> void setJSModule(Class<T> jsInterface, T module) {
    jsModules.put(jsInterface, module);
  }

  /**
   * An unset module gives null here; React Native gets JS modules from its running instance.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsModules.get(jsInterface));
  }
}
