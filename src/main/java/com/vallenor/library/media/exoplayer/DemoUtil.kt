package com.vallenor.library.media.exoplayer

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The players' media cache: one cache folder for the app, read through by the players' data
 * sources.
 */
@UnstableApi
object DemoUtil {
    private var downloadCache: Cache? = null

    @Synchronized
    fun getDownloadCache(context: Context?): Cache {
        val app = context!!.applicationContext
        return downloadCache ?: SimpleCache(File(app.cacheDir, "media"), NoOpCacheEvictor(), StandaloneDatabaseProvider(app))
            .also { downloadCache = it }
    }

    /** Reads from the cache, else from upstream, writing nothing into the cache. */
    fun buildReadOnlyCacheDataSource(upstream: DataSource.Factory, cache: Cache): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}
