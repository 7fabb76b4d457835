/*
 * Drives StatusModule through its promise methods under Robolectric. Each test gets a fresh
 * HostStandIn, whose providers serve external storage as document trees and as Downloads rows.
 * Helpers write dated files, grant a folder by answering the picker that requestAccess opens, and
 * unwrap settled promise values. The tests cover picker and API 28 permission access, newest-first
 * listing kept to one entry per name, saving into Downloads once, sharing through the
 * FileProvider, and cached video thumbnails.
 */
package com.pelvavex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.facebook.react.bridge.ReadableArray
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class StatusModuleTest {
  /**
   * Built on first use and kept for the rest of the test, so every helper and assertion shares one
   * activity, one set of providers and one module.
   */
  private val host by lazy { HostStandIn() }
  private val module get() = host.module
  private val resolver get() = host.context.contentResolver
  private val storage get() = Environment.getExternalStorageDirectory()

  /**
   * Gives the picker's answer for a folder: a tree URI whose document id is "primary:" plus the
   * path under external storage.
   */
  private fun tree(folder: String) = DocumentsContract.buildTreeDocumentUri(DOCS, "primary:$folder")

  /**
   * Writes text under external storage, making parent folders, then sets the modified time in
   * milliseconds. The text defaults to the name itself, so "B.PNG" has size 5.
   */
  private fun put(folder: String, name: String, modified: Long, text: String = name) =
    File(storage, "$folder/$name").apply {
      parentFile!!.mkdirs()
      writeText(text)
      setLastModified(modified)
    }

  /**
   * Runs one full grant by answering the picker that requestAccess opened with OK and the folder's
   * tree, then returns the settled value, such as "ok" or "wrong".
   */
  private fun grant(variant: String, folder: String): Any? {
    val pick = host.start { module.requestAccess(variant, it) }
    host.answerPicker(Activity.RESULT_OK, tree(folder))
    return pick.get()
  }

  private fun hasAccess() = host.call { module.hasAccess(it) }

  /**
   * Turns the returned array into one HashMap per status; numbers come back as doubles, hence
   * expected values like 3000_000.0.
   */
  private fun list(type: String) = (host.call { module.listStatuses(type, it) } as ReadableArray)
    .let { statuses -> (0 until statuses.size()).map { statuses.getMap(it)!!.toHashMap() } }

  private fun names(type: String) = list(type).map { it["name"] }

  private fun save(uri: Any?, name: String, type: String) = host.call { module.saveStatus(uri.toString(), name, type, it) }

  /**
   * Reads every Downloads row as "mime pending", so a finished JPEG save shows as "image/jpeg 0".
   */
  private fun downloads() = resolver.query(
    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
    arrayOf(MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.IS_PENDING), null, null, null,
  )!!.use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getInt(1)}" else null }.toList() }

  @Test
  fun pickingTheStatusesFolderGrantsAccess() {
    val pick = host.start { module.requestAccess("whatsapp", it) }
    val intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.action)
    assertEquals(
      DocumentsContract.buildDocumentUri(DOCS, "primary:$WHATSAPP"),
      intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java),
    )
    assertEquals(false, hasAccess())
    host.answerPicker(Activity.RESULT_OK, tree(WHATSAPP))
    assertEquals("ok", pick.get())
    assertEquals(true, hasAccess())
  }

  @Test
  fun wrongOrCancelledPicksGrantNothing() {
    // A tree outside the statuses folder settles as "wrong", and a cancelled picker with no data
    // settles as "cancel"; neither grants access.
    assertEquals("wrong", grant("whatsapp", "Download"))
    val pick = host.start { module.requestAccess("business", it) }
    host.answerPicker(Activity.RESULT_CANCELED, null)
    assertEquals("cancel", pick.get())
    assertEquals(false, hasAccess())
  }

  @Test
  fun requestAccessWithoutActivityRejects() {
    // Without a current activity, requestAccess rejects at once with code E_ACTIVITY.
    host.context.onHostDestroy()
    assertEquals("E_ACTIVITY", host.call { module.requestAccess("whatsapp", it) })
  }

  @Test
  @Config(sdk = [28])
  fun legacyAccessAsksForStoragePermissions() {
    // On API 28 the module asks for both storage permissions instead of opening the picker, and
    // the promise stays pending until they are answered.
    val denied = host.start { module.requestAccess("whatsapp", it) }
    assertArrayEquals(
      arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
      shadowOf(host.activity).lastRequestedPermission.requestedPermissions,
    )
    assertFalse(denied.isDone)
    host.answerPermissions(granted = false)
    assertEquals("cancel", denied.get())
    assertEquals(false, hasAccess())
    val granted = host.start { module.requestAccess("whatsapp", it) }
    host.answerPermissions(granted = true)
    assertEquals("ok", granted.get())
    assertEquals(true, hasAccess())
  }

  @Test
  fun listsImagesAndVideosNewestFirst() {
    // Modified times order the files B.PNG (3000_000), c.mp4 (2000_000), a.jpg (1000_000). Images
    // keeps B.PNG and a.jpg whatever the extension's case, videos keeps only c.mp4, and notes.txt
    // is in neither list.
    put(WHATSAPP, "a.jpg", 1000_000)
    put(WHATSAPP, "B.PNG", 3000_000)
    put(WHATSAPP, "c.mp4", 2000_000)
    put(WHATSAPP, "notes.txt", 4000_000)
    grant("whatsapp", WHATSAPP)
    val images = list("images")
    assertEquals(listOf("B.PNG", "a.jpg"), images.map { it["name"] })
    val uri = DocumentsContract.buildDocumentUriUsingTree(tree(WHATSAPP), "primary:$WHATSAPP/B.PNG")
    assertEquals(
      mapOf("name" to "B.PNG", "uri" to uri.toString(), "modified" to 3000_000.0, "size" to 5.0, "saved" to false),
      images[0],
    )
    assertEquals(listOf("c.mp4"), names("videos"))
  }

  @Test
  fun listsEachNameOnceAndSkipsReleasedTrees() {
    // same.jpg sits in both trees but is listed once, and biz.jpg at 3000_000 still comes first.
    put(WHATSAPP, "same.jpg", 1000_000)
    put(BUSINESS, "same.jpg", 2000_000)
    put(BUSINESS, "biz.jpg", 3000_000)
    grant("whatsapp", WHATSAPP)
    grant("business", BUSINESS)
    assertEquals(listOf("biz.jpg", "same.jpg"), names("images"))
    // Releasing the BUSINESS read grant drops that tree's files from the listing, leaving only the
    // copy in the WHATSAPP tree.
    resolver.releasePersistableUriPermission(tree(BUSINESS), Intent.FLAG_GRANT_READ_URI_PERMISSION)
    assertEquals(listOf("same.jpg"), names("images"))
  }

  @Test
  @Config(sdk = [28])
  fun legacyListsTheStatusesFolders() {
    // Legacy listing needs only the read permission, scans both the older .Statuses path and the
    // BUSINESS folder, and returns file URIs.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    put("WhatsApp/Media/.Statuses", "old.jpg", 1000_000)
    val recent = put(BUSINESS, "new.jpg", 2000_000)
    val images = list("images")
    assertEquals(listOf("new.jpg", "old.jpg"), images.map { it["name"] })
    assertEquals(Uri.fromFile(recent).toString(), images[0]["uri"])
  }

  @Test
  fun savesIntoDownloadsOnce() {
    put(WHATSAPP, "a.jpg", 1000_000, "pixels")
    grant("whatsapp", WHATSAPP)
    val status = list("images")[0]
    assertEquals("saved", save(status["uri"], "a.jpg", "images"))
    // A save lands in Download/Status Saver/<type>/<name> and its Downloads row is no longer
    // pending; saving the same name again settles as "exists".
    assertEquals("pixels", File(storage, "Download/Status Saver/images/a.jpg").readText())
    assertEquals(listOf("image/jpeg 0"), downloads())
    assertEquals(true, list("images")[0]["saved"])
    assertEquals("exists", save(status["uri"], "a.jpg", "images"))
  }

  @Test
  fun unreadableSourceLeavesNoDownload() {
    val missing = DocumentsContract.buildDocumentUriUsingTree(tree(WHATSAPP), "primary:$WHATSAPP/gone.jpg")
    // A source that cannot be read rejects with E_SAVE and leaves no Downloads row behind.
    assertEquals("E_SAVE", save(missing, "gone.jpg", "images"))
    assertEquals(emptyList<String>(), downloads())
  }

  @Test
  @Config(sdk = [28])
  fun legacySavesIntoPublicDownloads() {
    val video = Uri.fromFile(put("WhatsApp/Media/.Statuses", "v.mp4", 1000_000, "frames"))
    // Below API 29 the copy goes straight into the public Downloads folder, with the same Status
    // Saver/<type> layout and the same "exists" check.
    assertEquals("saved", save(video, "v.mp4", "videos"))
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    assertEquals("frames", File(downloads, "Status Saver/videos/v.mp4").readText())
    assertEquals("exists", save(video, "v.mp4", "videos"))
  }

  @Test
  fun sharesTheLastFileThroughTheFileProvider() {
    // Sharing a first file and then clip.MP4 leaves only the latest in cacheDir/share, and its
    // MIME type comes from the extension whatever its case.
    host.call { module.shareFile(Uri.fromFile(put(WHATSAPP, "old.jpg", 1000_000)).toString(), "old.jpg", it) }
    val clip = Uri.fromFile(put(WHATSAPP, "clip.MP4", 2000_000, "video bytes"))
    assertNull(host.call { module.shareFile(clip.toString(), "clip.MP4", it) })
    assertEquals(listOf("clip.MP4"), File(host.context.cacheDir, "share").list()!!.toList())
    val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("video/mp4", send.type)
    val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertTrue(stream.toString().startsWith("content://com.pelvavex.fileprovider/"))
    assertEquals("video bytes", resolver.openInputStream(stream)!!.reader().readText())
  }

  @Test
  fun videoThumbnailCachesTheDecodedFrame() {
    val video = Uri.fromFile(put(WHATSAPP, "v.mp4", 1000_000))
    // The retriever yields this 4x4 frame at time 0 for the video. The module writes it as a JPEG
    // under cacheDir/thumbs and resolves with that file's URI, while a video with no frame
    // resolves to null.
    ShadowMediaMetadataRetriever.addFrame(host.context, video, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
    val thumb = File(Uri.parse(host.call { module.videoThumbnail(video.toString(), it) } as String).path!!)
    assertEquals(File(host.context.cacheDir, "thumbs"), thumb.parentFile)
    assertTrue(thumb.name.endsWith(".jpg") && thumb.length() > 0)
    val blank = Uri.fromFile(put(WHATSAPP, "blank.mp4", 1000_000))
    assertNull(host.call { module.videoThumbnail(blank.toString(), it) })
  }

  private companion object {
    const val DOCS = "com.android.externalstorage.documents"
    const val WHATSAPP = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
    const val BUSINESS = "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"
  }
}
