package com.vallenor.library.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.net.URLConnection

/**
 * File helpers.
 */
object FileUtils {

    /** The file's bytes as Base64 without line breaks (for data: URIs). */
    @JvmStatic
    fun fileToBase64(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

    /**
     * The MIME type of the file ("image/jpeg", "video/mp4", ...): by its name's extension, else by
     * its first bytes, else "application/octet-stream".
     */
    @JvmStatic
    fun getMimeType(file: File): String =
        URLConnection.guessContentTypeFromName(file.name)
            ?: file.inputStream().buffered().use { URLConnection.guessContentTypeFromStream(it) }
            ?: "application/octet-stream"

    /**
     * A local path of the Uri's content: the file itself for a file Uri, else a copy in the cache
     * folder under the content's name; null when the content can't be read.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: "upload"
        val copy = File(context.cacheDir, name.substringAfterLast('/'))
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { from -> copy.outputStream().use { from.copyTo(it) } }
        return copy.path
    }
}
