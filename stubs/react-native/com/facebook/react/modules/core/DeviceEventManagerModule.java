/* Stand-in for React Native's bridge, which is native code that cannot run on the JVM. */
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

public class DeviceEventManagerModule {

  /** The JS-side emitter of device events. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
