package com.vallenor.library.repository

import android.graphics.Bitmap
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.vallenor.library.Config
import com.vallenor.library.LibApplication
import com.vallenor.library.model.Church
import com.vallenor.library.repository.church.ChurchDecoder
import com.vallenor.library.viewmodel.ChurchViewModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The churches of the app: one Church object per id for the life of the process, their loading
 * from the server (ChurchDecoder plus its follow-up decoders), the church currently shown, and
 * the one ChurchViewModel that publishes it to the screens.
 */
object ChurchRepository {

    private val app: LibApplication
        get() = LibApplication.getInstance()

    private val churches = ConcurrentHashMap<String, Church>()

    @Volatile
    private var currentChurch: Church? = null

    /** Runs the follow-up decoders (slide-out menu, groups, live streams, app feeds, URL schemes). */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4, object : java.util.concurrent.ThreadFactory {
        private val count = AtomicInteger()
        override fun newThread(r: Runnable): Thread =
            Thread(r, "church-loader-" + count.incrementAndGet()).apply { isDaemon = true }
    })

    /**
     * The view model shared by every screen: the one of the application's view model store. It is
     * made on first use, which must come after LibApplication.onCreate has created the store.
     */
    @JvmStatic
    fun getChurchViewModel(): ChurchViewModel {
        return ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
            .get(ChurchViewModel::class.java)
    }

    /**
     * Loads the app settings at start-up. The settings are those of the app's resources (the
     * server address); loading them also makes sure the home church document can be had, from
     * the cache or else from the server, so a start without either fails (and the launcher shows
     * its "no connection" dialog).
     */
    @JvmStatic
    fun loadSettings(config: Config): Config {
        val homeChurchId = app.homeChurchId
        if (!homeChurchId.isNullOrBlank()) {
            app.loader.getXMLContent(config.getChurchInfoUrl(homeChurchId), IOUtils.SOURCE.ANY_CACHED_THEN_NETWORK_CONTENT)
        }
        return config
    }

    /**
     * The church with this id: the one already known to the app (loaded or not), or a new,
     * empty one that is remembered from now on.
     */
    @JvmStatic
    fun createChurch(churchId: String): Church {
        return churches.getOrPut(churchId) { Church(churchId) }
    }

    /**
     * The church most recently loaded successfully, null before any.
     */
    @JvmStatic
    fun getCurrentChurch(): Church? = currentChurch

    /**
     * Loads the whole church document into church (FULL_LOADED) and starts the follow-up
     * decoders in the background. Returns the church, or null when loading failed. With
     * NEW_CONTENT_ONLY, an unchanged church makes this throw IOUtils.NoNewContentException.
     * Loads of the same church run one at a time.
     */
    @JvmStatic
    fun loadChurchFull(church: Church, source: IOUtils.SOURCE): Church? {
        val loaded = synchronized(church) {
            ChurchDecoder(app.loader, executor, church, source, Church.LOAD_LEVEL.FULL_LOADED).call()
        }
        if (loaded != null && loaded.isLoaded) {
            currentChurch = loaded
        }
        return loaded
    }

    /**
     * The church's logo as a bitmap (for notifications and dialogs). Loads the church from the
     * cache or the server first when needed. Blocks: call it off the main thread. Throws when the
     * church has no logo or it cannot be loaded.
     */
    @JvmStatic
    fun loadChurchLogoBitmap(churchId: String): Bitmap {
        return loadBitmap(loadedChurch(churchId).logoURL)
    }

    /**
     * The small image of the church's notifications: its navigation-bar logo, or its logo when it
     * has none. Blocks, like loadChurchLogoBitmap.
     */
    @JvmStatic
    fun loadChurchNotificationIconBitmap(churchId: String): Bitmap {
        val church = loadedChurch(churchId)
        val navLogo = church.navLogoURL
        return loadBitmap(if (navLogo.isNullOrBlank()) church.logoURL else navLogo)
    }

    private fun loadedChurch(churchId: String): Church {
        val church = createChurch(churchId)
        if (church.isLoaded) {
            return church
        }
        return loadChurchFull(church, IOUtils.SOURCE.ANY_CACHED_THEN_NETWORK_CONTENT) ?: church
    }

    private fun loadBitmap(url: String?): Bitmap {
        require(!url.isNullOrBlank()) { "No image" }
        return Glide.with(app).asBitmap().load(url).submit().get()
    }
}
