// Stands in for Android's external-storage documents provider (com.android.externalstorage.documents),
// which serves the folder picker's trees. Document ids are "primary:" plus a path under external storage.
package com.pelvavex

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class DocumentsStandIn : ContentProvider() {
  private fun file(docId: String) = File(Environment.getExternalStorageDirectory(), docId.removePrefix("primary:"))

  /** The children of a tree document, with the columns asked for. */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
    // Whatever the URI, this lists the children of its document, whereas the real provider gives a
    // plain document URI its own row; other columns, such as MIME type, come back null.
    val parent = DocumentsContract.getDocumentId(uri)
    val cursor = MatrixCursor(projection)
    file(parent).listFiles()?.forEach { f ->
      cursor.addRow(projection!!.map { column ->
        when (column) {
          Document.COLUMN_DOCUMENT_ID -> "$parent/${f.name}"
          Document.COLUMN_DISPLAY_NAME -> f.name
          Document.COLUMN_LAST_MODIFIED -> f.lastModified()
          Document.COLUMN_SIZE -> f.length()
          else -> null
        }
      })
    }
    return cursor
  }

  /**
   * Always opens read-only, ignoring mode.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun onCreate() = true
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
