package com.vallenor.library.util

import android.util.Base64
import java.io.File

/**
 * File helpers.
 */
object FileUtils {

    /** The file's bytes as Base64 without line breaks (for data: URIs). */
    @JvmStatic
    fun fileToBase64(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
