// Stands in for React Native's JNI-backed arrays and maps, which can't load on a JVM: a Robolectric
// shadow of Arguments that builds the Java-only ones instead.
package com.pelvavex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Only these factories change; other Arguments methods still run their real code.
     */
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
