/*
 * Registers NativeTrackerManager, built on the host's ReactApplicationContext, as the package's
 * only native module, and offers no view managers; callers take the module as element 0 of the
 * list createNativeModules returns.
 */
package com.belrilia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands NativeTrackerManager to the React Native host.
 */
public class NativeTrackerPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Every call builds a new module, so each context gets its own.
    modules.add(new NativeTrackerManager(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
