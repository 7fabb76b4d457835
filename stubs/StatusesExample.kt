// The start: runs StatusModule in the host stand-in over the files of -Dstatuses=DIR, placed in the
// phone's WhatsApp .Statuses folder, and prints what its access and listing calls give.
//   mvn -q test -Dtest=StatusesExample -Dstatuses=DIR
package com.pelvavex

import android.app.Activity
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusesExample {
  @Test
  fun run() {
    val host = HostStandIn()
    val folder = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
    // Without -Dstatuses the property is null and building the File throws, before any module
    // call.
    File(System.getProperty("statuses")).copyRecursively(File(Environment.getExternalStorageDirectory(), folder))
    val access = host.start { host.module.requestAccess("whatsapp", it) }
    host.answerPicker(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$folder"))
    println("requestAccess: ${access.get()}")
    println("hasAccess: ${host.call { host.module.hasAccess(it) }}")
    for (type in listOf("images", "videos")) {
      println("listStatuses($type): ${host.call { host.module.listStatuses(type, it) }}")
    }
  }
}
