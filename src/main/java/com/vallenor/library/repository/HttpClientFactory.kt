package com.vallenor.library.repository

import com.vallenor.library.LibApplication
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The one OkHttp client of the app, with an HTTP disk cache in the app's cache folder. Feeds and
 * service calls share it, so a cached file can be dropped from one place when the app knows it is
 * stale (for example the alerts and recent feeds after an alert push).
 */
object HttpClientFactory {

    private const val CACHE_DIR = "http"
    private const val CACHE_SIZE = 20L * 1024 * 1024
    private const val TIMEOUT_SECONDS = 30L

    val cache: Cache = Cache(File(LibApplication.getInstance().cacheDir, CACHE_DIR), CACHE_SIZE)

    val client: OkHttpClient = OkHttpClient.Builder()
        .cache(cache)
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Removes the cached responses of these URLs, so the next request goes to the network.
     */
    @JvmStatic
    fun invalidateCachedFile(vararg urls: String) {
        val stale = urls.toSet()
        val cachedUrls = cache.urls()
        while (cachedUrls.hasNext()) {
            if (cachedUrls.next() in stale) {
                cachedUrls.remove()
            }
        }
    }
}
