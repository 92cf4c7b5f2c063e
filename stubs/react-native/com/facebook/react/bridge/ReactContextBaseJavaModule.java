/* Stand-in for React Native's bridge, which is native code that cannot run on the JVM. */
package com.facebook.react.bridge;

/** A native module that keeps the context it was made for. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  /**
   * Only the context is kept here; React Native's class also offers getCurrentActivity.
   */
  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
