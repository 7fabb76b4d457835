/*
 * Exposes a React Native module that finds status media files, lists them with a saved flag,
 * copies them into a Downloads subfolder, extracts video thumbnails and shares files. On API 30
 * and up, requestAccess launches the system tree picker, and onActivityResult checks the chosen
 * tree URI and persists it in shared preferences keyed by variant. grantedTrees later reads those
 * keys back and keeps only the URIs whose grant is still held. Older releases list fixed folders
 * with java.io once the storage permission is granted. Listing, saving, thumbnailing and sharing
 * each run on a new thread and settle their promise from there.
 */
package com.pelvavex

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import java.io.File
import java.io.FileOutputStream
import java.util.HashSet

/**
 * Reads & saves WhatsApp statuses.
 *
 * Android 11+ (API 30+): the USER picks the .Statuses folder once via the
 * system picker (ACTION_OPEN_DOCUMENT_TREE), and we persist that URI permission.
 *
 * Android 10 and below: direct file listing with READ_EXTERNAL_STORAGE.
 */
class StatusModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Registers for activity results so that onActivityResult receives the folder picker's answer;
   * without it, the promise held in pickPromise would never settle.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = NAME

  private data class Entry(val name: String, val uri: String, val modified: Long, val size: Long)

  /**
   * These are computed getters, so they are evaluated again on every access rather than cached.
   */
  private val prefs get() = reactContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  private val resolver get() = reactContext.contentResolver
  /**
   * True from API 30, where status folders are reached through the storage access framework
   * instead of file paths.
   */
  private val useSaf get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

  /**
   * Maps the lowercased text after the last dot to a MIME type, e.g. "a.MP4" gives video/mp4; a
   * name with no dot yields an empty extension and falls through to application/octet-stream.
   */
  private fun mimeFor(name: String): String =
    when (name.substringAfterLast('.', "").lowercase()) {
      "jpg", "jpeg" -> "image/jpeg"
      "png" -> "image/png"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      "mp4" -> "video/mp4"
      "mkv" -> "video/x-matroska"
      "webm" -> "video/webm"
      "mov" -> "video/quicktime"
      "3gp" -> "video/3gpp"
      else -> "application/octet-stream"
    }

  // ── Permission / folder access ──────────────────────────────────────────────

  // Valid SAF tree URIs we already hold persisted permission for, per variant.
  private fun grantedTrees(): List<Uri> {
    // Only read grants count, since listing needs read access and nothing writes through the tree.
    val held = resolver.persistedUriPermissions
      .filter { it.isReadPermission }
      .map { it.uri }
    // For each variant key, parses the stored tree URI and keeps it only if the system still lists
    // it as persisted, so a revoked grant or a missing pick drops out; the result holds zero to
    // two URIs in map order.
    return VARIANTS.keys.mapNotNull { v ->
      prefs.getString("tree_$v", null)?.let { Uri.parse(it) }.takeIf { it != null && held.contains(it) }
    }
  }

  private fun hasLegacyRead(): Boolean =
    reactContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED

  @ReactMethod
  fun hasAccess(promise: Promise) {
    // Resolves a boolean: on API 30+ whether at least one granted tree exists, otherwise whether
    // the legacy read permission is held.
    promise.resolve(if (useSaf) grantedTrees().isNotEmpty() else hasLegacyRead())
  }

  /**
   * Opens the system folder picker pre-pointed at the variant's .Statuses folder.
   * Resolves: "ok" (granted), "cancel", or "wrong" (picked a different folder).
   */
  @ReactMethod
  fun requestAccess(variant: String, promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_ACTIVITY", "No activity")
      return
    }
    if (!useSaf) {
      // Android 10 and below – direct file permission, no folder picker. Resolves once the user answers.
      (activity as PermissionAwareActivity).requestPermissions(
        arrayOf(
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ),
        1001,
      ) { _, _, _ ->
        promise.resolve(if (hasLegacyRead()) "ok" else "cancel")
        // Returning true lets the activity drop this listener after its single answer.
        true
      }
      return
    }

    // target is null for an unknown variant; in that case both the stored key and the initial
    // folder fall back to the "whatsapp" entry.
    val target = VARIANTS[variant]
    // Remember which variant this pick is for, so the result is stored under it.
    pickVariant = if (variant in VARIANTS) variant else "whatsapp"
    // Builds a document id on the primary volume, e.g. "business" gives primary: followed by that
    // variant's path, which the picker uses only as its starting folder.
    val docId = "primary:${target ?: VARIANTS.getValue("whatsapp")}"
    val initial = DocumentsContract.buildDocumentUri(EXT_DOCS, docId)

    // Stored before launching so that onActivityResult can settle it later.
    pickPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      .putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial)
      .addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
          Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
      )
    // The answer returns through onActivityResult with REQ_PICK_FOLDER as its request code.
    activity.startActivityForResult(intent, REQ_PICK_FOLDER)
  }

  private var pickPromise: Promise? = null
  private var pickVariant: String = "whatsapp"

  override fun onNewIntent(intent: Intent) {}

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Ignores other request codes and any result with no pending promise; clearing pickPromise
    // before resolving means each pick settles once.
    if (requestCode != REQ_PICK_FOLDER) return
    val promise = pickPromise ?: return
    pickPromise = null
    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      promise.resolve("cancel"); return
    }
    try {
      // The tree document id ends with the folder path, so the check accepts any folder named
      // .Statuses without comparing it to the variant's target.
      val docId = DocumentsContract.getTreeDocumentId(uri)
      // Validate that the picked folder is a .Statuses folder
      if (!docId.endsWith(".Statuses")) {
        promise.resolve("wrong"); return
      }
      // Persisting the read grant keeps access across restarts; grantedTrees only trusts URIs
      // found in persistedUriPermissions.
      resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Stored under the variant recorded by requestAccess, with one key per variant, so a new
      // pick overwrites the earlier one.
      prefs.edit().putString("tree_$pickVariant", uri.toString()).apply()
      promise.resolve("ok")
    } catch (e: Exception) {
      promise.reject("E_PICK", e.message, e)
    }
  }

  // ── Listing ─────────────────────────────────────────────────────────────────

  /** Walks the children of one picked tree URI and returns them as entries. */
  private fun listSaf(tree: Uri): List<Entry> {
    val out = ArrayList<Entry>()
    try {
      val docId = DocumentsContract.getTreeDocumentId(tree)
      val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
      val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_SIZE,
      )
      // Column indexes follow the projection order: 0 id, 1 name, 2 modified, 3 size. A null
      // cursor leaves the list empty.
      resolver.query(childrenUri, projection, null, null, null)?.use { c ->
        while (c.moveToNext()) {
          // Rows with no display name are skipped. An exception ends the walk and returns whatever
          // entries were collected before it.
          val name = c.getString(1) ?: continue
          val childDocId = c.getString(0)
          // Builds the child URI under the tree so that the tree's persisted grant also covers
          // reading the child.
          val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childDocId).toString()
          out.add(Entry(name, uri, c.getLong(2), c.getLong(3)))
        }
      }
    } catch (_: Exception) {
    }
    return out
  }

  @ReactMethod
  fun listStatuses(type: String, promise: Promise) {
    // Runs on a worker thread because the queries and file listing block; the promise is settled
    // from that worker.
    Thread {
      try {
        val exts = if (type == "videos") VIDEO_EXT else IMAGE_EXT
        val savedNames = savedNames(type)
        val entries = if (useSaf) {
          grantedTrees().flatMap { listSaf(it) }
        } else {
          listLegacy()
        }

        val seen = HashSet<String>()
        val arr = Arguments.createArray()
        // Keeps only extensions of the requested type (any type other than "videos" means images).
        // It drops later entries whose name was already seen, so the first tree or folder wins on
        // duplicates, and then sorts newest first.
        for (e in entries
          .filter { it.name.substringAfterLast('.', "").lowercase() in exts }
          .filter { seen.add(it.name) }
          .sortedByDescending { it.modified }) {
          val map = Arguments.createMap()
          map.putString("name", e.name)
          map.putString("uri", e.uri)
          // Longs cross the bridge as doubles, because the writable map offers putDouble and
          // putInt but no long setter.
          map.putDouble("modified", e.modified.toDouble())
          map.putDouble("size", e.size.toDouble())
          // saved is a match by name only: any file in the save folder with the same name counts,
          // whatever its content.
          map.putBoolean("saved", e.name in savedNames)
          arr.pushMap(map)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("E_LIST", e.message, e)
      }
    }.start()
  }

  /** Android 10 and below: direct java.io File listing. */
  @Suppress("DEPRECATION")
  private fun listLegacy(): List<Entry> {
    val base = Environment.getExternalStorageDirectory()
    val roots = listOf(
      File(base, "WhatsApp/Media/.Statuses"),
      File(base, "WhatsApp Business/Media/.Statuses"),
      File(base, "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"),
      File(base, "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"),
    )
    // Missing folders are skipped, a null from listFiles counts as empty, and subdirectories are
    // dropped, leaving only regular files.
    return roots
      .filter { it.isDirectory }
      .flatMap { dir -> dir.listFiles()?.toList() ?: emptyList() }
      .filter { it.isFile }
      .map { f -> Entry(f.name, Uri.fromFile(f).toString(), f.lastModified(), f.length()) }
  }

  // ── Saving ──────────────────────────────────────────────────────────────────

  private fun relPath(type: String) = "${Environment.DIRECTORY_DOWNLOADS}/$SAVE_ROOT/$type"

  /**
   * Save folder used below API 29, e.g. type "images" gives Download/Status Saver/images on shared
   * storage.
   */
  @Suppress("DEPRECATION")
  private fun legacyDir(type: String) =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$SAVE_ROOT/$type")

  private fun savedNames(type: String): Set<String> {
    val names = HashSet<String>()
    try {
      // Below API 29 the save folder is listed directly; from API 29 the MediaStore Downloads
      // table is queried by relative path.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        legacyDir(type).list()?.let { names.addAll(it) }
      } else {
        val proj = arrayOf(MediaStore.Downloads.DISPLAY_NAME)
        val sel = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?"
        // The trailing % makes the LIKE clause a prefix match on relPath(type).
        val args = arrayOf("${relPath(type)}%")
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj, sel, args, null)
          ?.use { c -> while (c.moveToNext()) names.add(c.getString(0)) }
      }
    } catch (_: Exception) {
    }
    // Any failure yields an empty set, so listing marks nothing as saved and saveStatus goes on to
    // copy.
    return names
  }

  @ReactMethod
  fun saveStatus(uriStr: String, name: String, type: String, promise: Promise) {
    Thread {
      try {
        // A name already present in the save folder resolves "exists" without copying anything.
        if (name in savedNames(type)) { promise.resolve("exists"); return@Thread }
        val src = Uri.parse(uriStr)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          @Suppress("DEPRECATION")
          run {
            val dir = legacyDir(type)
            // The existing-folder check comes first because mkdirs returns false when the folder
            // already exists.
            if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("Cannot create folder")
            val out = File(dir, name)
            resolver.openInputStream(src)!!.use { input ->
              FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            // Asks the media scanner to index the new file so that other apps can see it.
            MediaScannerConnection.scanFile(reactContext, arrayOf(out.absolutePath), null, null)
          }
        } else {
          val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mimeFor(name))
            put(MediaStore.Downloads.RELATIVE_PATH, relPath(type))
            // IS_PENDING 1 hides the row from other apps while the bytes are written; it is set
            // back to 0 once the copy completes.
            put(MediaStore.Downloads.IS_PENDING, 1)
          }
          val outUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Could not create file")
          try {
            resolver.openInputStream(src)!!.use { input ->
              resolver.openOutputStream(outUri)!!.use { output -> input.copyTo(output) }
            }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(outUri, values, null, null)
          } catch (e: Exception) {
            // On a failed copy the half-written row is deleted, so savedNames does not count a
            // partial file, and the error is rethrown so the promise is rejected.
            resolver.delete(outUri, null, null)
            throw e
          }
        }
        promise.resolve("saved")
      } catch (e: Exception) {
        promise.reject("E_SAVE", e.message, e)
      }
    }.start()
  }

  // ── Previews & share ────────────────────────────────────────────────────────

  /** Extracts a frame of the video into a cached JPEG and resolves its file URI,
   *  or null when no frame can be read. */
  @ReactMethod
  fun videoThumbnail(uriStr: String, promise: Promise) {
    Thread {
      try {
        // Thumbnails are cached under the hash of the URI string, so a repeat call for the same
        // URI returns the cached file without decoding.
        val dir = File(reactContext.cacheDir, "thumbs").apply { mkdirs() }
        val out = File(dir, "${uriStr.hashCode()}.jpg")
        if (!out.exists()) {
          val mmr = MediaMetadataRetriever()
          try {
            mmr.setDataSource(reactContext, Uri.parse(uriStr))
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of the video.
            val bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // A null frame resolves null and writes no file, so a later call tries the decode
            // again.
            if (bmp == null) { promise.resolve(null); return@Thread }
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }
          } finally {
            mmr.release()
          }
        }
        promise.resolve(Uri.fromFile(out).toString())
      } catch (e: Exception) {
        // Any error resolves null instead of rejecting.
        promise.resolve(null)
      }
    }.start()
  }

  @ReactMethod
  fun shareFile(uriStr: String, name: String, promise: Promise) {
    Thread {
      try {
        val dir = File(reactContext.cacheDir, "share").apply { mkdirs() }
        // Clears earlier copies so that the share folder holds only the latest file.
        dir.listFiles()?.forEach { it.delete() }
        val tmp = File(dir, name)
        resolver.openInputStream(Uri.parse(uriStr))!!.use { input ->
          FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
        // Wraps the cached copy in a content URI through the FileProvider whose authority is the
        // package name plus .fileprovider; the provider's path configuration has to cover the
        // share folder, or this call throws.
        val uri = FileProvider.getUriForFile(
          reactContext,
          "${reactContext.packageName}.fileprovider",
          tmp,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
          type = mimeFor(name)
          putExtra(Intent.EXTRA_STREAM, uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the application
        // context, not from an activity.
        reactContext.startActivity(
          Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("E_SHARE", e.message, e)
      }
    }.start()
  }

  companion object {
    const val NAME = "StatusModule"
    private const val PREFS = "status_saver"
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private const val REQ_PICK_FOLDER = 4711
    private const val EXT_DOCS = "com.android.externalstorage.documents"
    private const val SAVE_ROOT = "Status Saver"

    /**
     * Folder paths per variant, relative to the primary volume; the keys also serve as the
     * preference suffix in tree_<key>.
     */
    private val VARIANTS = mapOf(
      "whatsapp" to "Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
      "business" to "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses",
    )
    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif")
    private val VIDEO_EXT = setOf("mp4", "3gp", "mkv", "webm", "mov")
  }
}
