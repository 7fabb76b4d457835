// Stands in for the React Native host app, under Robolectric: its context over the application with a
// resumed Activity, the providers that Android itself would have, and the promises that the JS side holds.
package com.pelvavex

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's activity: like React Native's own, it hands the answer to a permission request to the listener. */
class HostActivity : Activity(), PermissionAwareActivity {
  private var listener: PermissionListener? = null

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    this.listener = listener
    requestPermissions(permissions, requestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (listener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) listener = null
  }
}

class HostStandIn {
  val activity: Activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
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

  /** Answers the last permission request as the user would: granting all of it, or none. */
  fun answerPermissions(granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    val permissions = request.requestedPermissions
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, 0, answer)
  }

  /** Calls a module method with a promise that settles to the resolved value or the rejection's code. */
  fun start(method: (Promise) -> Unit): CompletableFuture<Any?> {
    val settled = CompletableFuture<Any?>()
    // Every Promise method settles the future with its first argument, so reject(code, message)
    // gives the code. A reject given only a Throwable gives that Throwable, where React Native's
    // promise would use a default code.
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, _, args ->
      settled.complete(args?.firstOrNull())
      null
    }
    method(promise as Promise)
    return settled
  }

  /**
   * Waits at most ten seconds, then throws TimeoutException instead of leaving the promise
   * pending.
   */
  fun call(method: (Promise) -> Unit): Any? = start(method).get(10, TimeUnit.SECONDS)
}
