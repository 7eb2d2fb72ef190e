package com.evlelor.layouts.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Turns the Uri of a picked image into a file path that BitmapFactory and the upload can read.
 */
class URIPathHelper {
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        // A content: Uri of the media store still names its file in the DATA column.
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && it.moveToFirst() && !it.isNull(column)) return it.getString(column)
        }
        // Other providers only hand out a stream: copy it to a file in the cache.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val file = File.createTempFile("picked", ".jpg", context.cacheDir)
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        return file.absolutePath
    }
}
