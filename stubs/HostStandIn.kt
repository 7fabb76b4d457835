// Stands in for the React Native host app, under Robolectric: its context over the application with a
// resumed Activity, the providers that Android itself would have, and the promises that the JS side holds.
package com.pelvavex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HostStandIn {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  val module: StatusModule

  init {
    Robolectric.setupContentProvider(DocumentsStandIn::class.java, "com.android.externalstorage.documents")
    Robolectric.setupContentProvider(DownloadsStandIn::class.java, MediaStore.AUTHORITY)
    context.onHostResume(activity)
    module = StatusPackage().createNativeModules(context).single() as StatusModule
  }

  /** Hands the folder picker's answer back under the request code it was started with. */
  fun answerPicker(resultCode: Int, tree: Uri?) {
    val started = shadowOf(activity).nextStartedActivityForResult
    context.onActivityResult(activity, started.requestCode, resultCode, tree?.let { Intent().setData(it) })
  }

  /** Calls a module method with a promise that settles to the resolved value or the rejection's code. */
  fun start(method: (Promise) -> Unit): CompletableFuture<Any?> {
    val settled = CompletableFuture<Any?>()
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, _, args ->
      settled.complete(args?.firstOrNull())
      null
    }
    method(promise as Promise)
    return settled
  }

  fun call(method: (Promise) -> Unit): Any? = start(method).get(10, TimeUnit.SECONDS)
}
