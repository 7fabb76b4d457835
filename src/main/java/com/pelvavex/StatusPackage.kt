/*
 * Exposes StatusModule to React Native: every call to createNativeModules builds a new
 * StatusModule over the given context, and the package contributes no view managers.
 */
package com.pelvavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands StatusModule to React Native: the app adds this package to its packages. */
class StatusPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(StatusModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
