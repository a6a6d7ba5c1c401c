package com.vallenor.library.features.common.chats

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.R
import com.vallenor.library.features.thub.THubManager

/**
 * Downloads a chat media file into the device's Downloads with the system DownloadManager,
 * with the user's Authorization header when the file is on the app's server (chat media is served
 * to the chat's members only).
 */
object ChatDownloadUtil {

    /** Whether the url is on the app's server (config_server_url), the one the bearer token is for. */
    fun isServerUrl(context: Context, url: String): Boolean {
        val server = Uri.parse(context.getString(R.string.config_server_url))
        val uri = Uri.parse(url)
        return uri.scheme == server.scheme && uri.authority == server.authority
    }

    /** Starts the download of the url; returns the DownloadManager id. */
    fun downloadFile(activity: LibAbstractActivity<*>, url: String): Long {
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .apply { if (isServerUrl(activity, url)) addRequestHeader("Authorization", THubManager.bearerToken) }
            .setTitle(uri.lastPathSegment)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment ?: "chat-media")
        val id = (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        Toast.makeText(activity, R.string.chat_download_started, Toast.LENGTH_SHORT).show()
        return id
    }
}
