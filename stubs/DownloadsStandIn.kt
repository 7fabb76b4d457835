// Stands in for MediaStore's Downloads collection (authority media), which is part of Android itself.
// Rows keep the columns that StatusModule writes, in SQLite; a row's file is
// <external storage>/<relative path>/<display name>.
package com.pelvavex

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class DownloadsStandIn : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    // Rows live in an in-memory database, so each provider starts empty, unlike the persistent
    // MediaStore.
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, " +
        "relative_path TEXT, is_pending INTEGER)",
    )
    return true
  }

  /**
   * Returns every row that matches the selection whatever the URI, so an item URI does not narrow
   * the query as it does in MediaStore.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
    db.query(TABLE, projection, selection, args, null, null, sort)

  override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(TABLE, null, values))

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
    db.update(TABLE, values, ROW, arrayOf(uri.lastPathSegment))

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(TABLE, ROW, arrayOf(uri.lastPathSegment))

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = query(uri, arrayOf("relative_path", "_display_name"), ROW, arrayOf(uri.lastPathSegment!!), null).use { c ->
      if (!c.moveToFirst()) throw FileNotFoundException(uri.toString())
      File(Environment.getExternalStorageDirectory(), "${c.getString(0)}/${c.getString(1)}")
    }
    file.parentFile!!.mkdirs()
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
  }

  override fun getType(uri: Uri): String? = null

  private companion object {
    const val TABLE = "downloads"
    const val ROW = "_id = ?"
  }
}
