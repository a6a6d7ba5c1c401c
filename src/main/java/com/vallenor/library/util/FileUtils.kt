package com.vallenor.library.util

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
}
