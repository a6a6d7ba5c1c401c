/*
 * Keeps the entry list of one feed area, fills it through the subclass's repository and publishes
 * both the entries and a network status to observers through LiveData. loadInitial and loadPage
 * share one mutex; each checks connectivity, asks the repository, merges a Right result into
 * entries and posts the list and the final status. The entries, isLoading and both LiveData fields
 * are written from IO coroutines, which is why values are sent with postValue. showEntry turns a
 * selected entry into a call on the activity, and if the feed is not loaded yet it loads it first
 * and then calls showEntry again on the main thread.
 */
package com.vallenor.library.area

import android.os.Bundle
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import arrow.core.Either

import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.repository.ListResult
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.IndexedList
import com.vallenor.library.util.NetworkState
import com.vallenor.library.util.StringUtils
import com.google.common.util.concurrent.ListenableFuture

import java.lang.ref.WeakReference
import java.lang.reflect.ParameterizedType
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.w3c.dom.Element

abstract class AbstractBasicFeedArea<I : Entry>(
    church: Church,
    type: String,
    id: String,
    feedURL: String?
) : AbstractArea(church, type, id) {

    /**
     * Lets only one of loadInitial and loadPage run at a time, so a page cannot be appended while
     * the initial set is being replaced; waiting callers suspend rather than block a thread.
     */
    private val loadingMutex = Mutex()

    private val _entriesLiveData :MutableLiveData<List<I>> = MutableLiveData()
    val entriesLiveData: LiveData<List<I>> = _entriesLiveData
    open val entries : IndexedList<I> = IndexedList<I>()

    /**
     * Starts at SUCCESS so observers see an idle state before any load has run.
     */
    protected val _networkStatusLiveData = MutableLiveData<NetworkState.Status>(NetworkState.Status.SUCCESS)
    val networkStatusLiveData: LiveData<NetworkState.Status> = _networkStatusLiveData

    ////////////////////////////////////////////////////////////////////////////
    // Feed configuration
    var feedURL : String? = feedURL
        /**
         * Changed only through setFeedURL, which also clears the entries when the URL changes.
         */
        private set
    var isShowThumbnails: Boolean = false
        protected set

    var isLoading: Boolean = false
        protected set

    fun getEntriesCount() = entries.size

    /**
     * An index at or past the end gives null; a negative index is not checked here.
     */
    fun getEntryAt(index: Int): I? {
        return if(entries.size > index) entries[index] else null
    }

    fun getEntryById(id: String): I? {
        return entries.getById(id)
    }

    fun isEntriesEmpty(): Boolean = entries.isEmpty()

    fun isLoaded(): Boolean = entries.isLoaded()

    fun getLastUpdate(): Date? {
        return entries.lastUpdate
    }

    /**
     * Posts the emptied list so observers drop stale rows, and resets isLoading.
     */
    open fun clearEntries() {
        entries.clear()
        isLoading = false
        _entriesLiveData.postValue(entries.toList())
    }

    ////////////////////////////////////////////////////////////////////////////
    // Accessors
    open fun setFeedURL(newFeedURL: String) {
        // With feedURL null and "a" passed in, the entries are cleared; passing "a" again changes
        // nothing and keeps the loaded entries.
        val reload = this.feedURL.isNullOrBlank() || newFeedURL != this.feedURL
        if(reload) {
            this.feedURL = newFeedURL
            clearEntries()
        }
    }

    /**
     * Base version ignores page; subclasses can override it to build a per-page URL.
     */
    protected open fun getProcessedFeedURL(page: Int): String?{
        return feedURL
    }

    ////////////////////////////////////////////////////////////////////////////
    // Lifecycle methods

    override fun initFromXML(e: Element) {
        super.initFromXML(e)

        ////////////////////////////////////////////////////////////////////////////
        // Feed URL, with "{id}" replaced by the church id
        val feedURL = e.getAttribute("url")
        if (StringUtils.isNotBlank(feedURL)) {
            this.setFeedURL(feedURL.replace("{id}", church.id))
        }
        // toBoolean is true only for "true" in any letter case; every other value gives false.
        isShowThumbnails = e.getAttribute("showThumbnails").toBoolean()
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data loading methods

    fun loadEntriesAsync() {
        // Starts on Main but runs the load on IO; nothing is loaded if isLoaded() is already true.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                if ( !isLoaded() ) {
                    loadInitial()
                }
            }
        }
    }

    fun loadInitialAsync(): ListenableFuture<NetworkState.Status> {
        // The future completes with the status that loadInitial returns.
        return GlobalScope.async { loadInitial() }.asListenableFuture()
    }

    open suspend fun loadInitial(): NetworkState.Status {

        var networkStatus : NetworkState.Status? = _networkStatusLiveData.value
        loadingMutex.withLock {
            isLoading = true
            try {
                // When offline, the entries are left as they are and the result is NO_CONNECTION.
                if (!DeviceUtil.isOnline(application)) {
                    networkStatus = NetworkState.Status.NO_CONNECTION
                } else {
                    networkStatus = NetworkState.Status.RUNNING
                    _networkStatusLiveData.postValue(NetworkState.Status.RUNNING)

                    when (val result = repository.loadInitial(this, entries.lastUpdate)) {
                        is Either.Left -> {
                            networkStatus = NetworkState.Status.FAILED
                        }
                        is Either.Right -> {

                            // The entry set is replaced only when nothing is loaded yet or the
                            // repository's lastUdated differs from the stored one; otherwise the
                            // current list is posted again unchanged.
                            if (!isLoaded() || entries.lastUpdate != result.value.lastUdated) {
                                this.setAll(result.value)
                            }
                            _entriesLiveData.postValue(entries.toList())
                        }
                    }
                }
            } catch (e: Exception) {
                if (DEBUG) e.printStackTrace()
                networkStatus = NetworkState.Status.FAILED
            } finally {
                isLoading = false
            }
            // RUNNING surviving to this point means no branch failed, so it is reported as
            // SUCCESS.
            if (networkStatus == NetworkState.Status.RUNNING) {
                networkStatus = NetworkState.Status.SUCCESS
            }
        }
        // Posted after the lock is released, unlike loadPage, which posts inside it.
        _networkStatusLiveData.postValue(networkStatus!!)
        return networkStatus!!


    }

    /**
     * Appends the requested page to the current entries, with no lastUpdate check.
     */
    open suspend fun loadPage(page: Int): NetworkState.Status {

        var networkStatus : NetworkState.Status? = null
        loadingMutex.withLock {
            try {
                isLoading = true
                if (!DeviceUtil.isOnline(application)) {
                    networkStatus = NetworkState.Status.NO_CONNECTION
                } else {
                    networkStatus = NetworkState.Status.RUNNING
                    _networkStatusLiveData.postValue(NetworkState.Status.RUNNING)


                    when (val result = repository.loadPage(this, page)) {
                        is Either.Left -> {
                            networkStatus = NetworkState.Status.FAILED
                        }
                        is Either.Right -> {
                            this.addAll(result.value)
                            _entriesLiveData.postValue(entries.toList())
                        }
                    }
                }
            } catch (e: Exception) {
                if (DEBUG) e.printStackTrace()
                networkStatus = NetworkState.Status.FAILED
            } finally {
                isLoading = false
            }
            if (networkStatus == NetworkState.Status.RUNNING) {
                networkStatus = NetworkState.Status.SUCCESS
            }
            _networkStatusLiveData.postValue(networkStatus)
        }
        return networkStatus!!
    }

    /**
     * Supplied by each subclass; both load methods pass this area to it.
     */
    abstract val repository: FeedRepository<AbstractBasicFeedArea<I>, I>


    /**
     * Does not post to entriesLiveData; the callers in the load methods post afterwards.
     */
    protected open fun addAll(newData: ListResult<out I>) {

        entries.addAll(newData)

    }

    protected open fun setAll(newData : ListResult<out I>) {

        entries.setAll(newData)

    }

    /**
     * Returns false and posts nothing for null or for an entry that entries.contains already
     * holds.
     */
    protected open fun addEntry(newEntry: I?)  :Boolean {
        if (newEntry != null && !entries.contains(newEntry)) {
            entries.add(newEntry)
            _entriesLiveData.postValue(entries.toList())
            return true
        }
        return false
    }


    /**
     * Replaces the stored element at the index found by indexOf, keeping its position; returns
     * false if it is not present.
     */
    protected open fun updateEntry(updatedEntry: I?) : Boolean {
        if (updatedEntry != null && entries.contains(updatedEntry)) {
            val index = entries.indexOf(updatedEntry)
            entries[index] = updatedEntry
            _entriesLiveData.postValue(entries.toList())
            return true
        }
        return false
    }

    open fun <I2 : Entry, T : LibAbstractActivity<LibApplication>> showEntry(
        activity: T,
        entry: I2?,
        extraArgs: Bundle? = null
    ) {
        // Three cases: an unloaded feed loads first, a loaded feed activates the entry, and a null
        // entry selects the whole area on a ChurchActivity.
        if (entry != null) {
            if (!isLoaded()) {
                CoroutineScope(Dispatchers.Main).launch {
                    loadEntryForShow(activity, this@AbstractBasicFeedArea, entry as I, extraArgs)
                }
            }
            else {
                // Reads I's runtime class from the subclass's declared supertype; the cast fails
                // if the direct superclass has no concrete type argument.
                val superClass = this@AbstractBasicFeedArea.javaClass.genericSuperclass
                val parameterized = superClass as ParameterizedType
                val parameterClass: Any = parameterized.actualTypeArguments[0]
                // entry is from the correct generic parameter ( <I extends Entry> )
                var activatingEntry: I2? = if ((parameterClass as Class<*>).isInstance(entry)) entry else getEntryById(entry.id) as I2?
                if (activatingEntry != null) {
                    // The entry's own arguments go in first, so keys in extraArgs override them.
                    val bundle = Bundle()
                    if (activatingEntry.getArguments() != null) {
                        bundle.putAll(activatingEntry.getArguments())
                    }
                    if (extraArgs != null) {
                        bundle.putAll(extraArgs)
                    }
                    activateEntry(activity, activatingEntry as I, bundle)
                }
            }
        }
        else if ( activity is ChurchActivity) {
            activity.selectArea(this, extraArgs)
        }
        else {
            Log.w(TAG, this.javaClass.simpleName + ".showEntry() called with NULL entry!!.")
        }
    }

    private suspend fun <T : LibAbstractActivity<LibApplication>> loadEntryForShow(activity: T, area: AbstractBasicFeedArea<I>, entry: I, extraArgs: Bundle? = null) {
        // The activity is held weakly so a slow load does not keep a finished activity alive.
        val activityRef = WeakReference(activity)

        withContext(Dispatchers.IO) {
            try {
                if (!area.isLoaded()) {
                    area.loadInitial();
                }
                // May be null if the loaded feed has no entry with this id; showEntry then treats
                // it as a null entry.
                val activeEntry = area.getEntryById(entry.id)
                withContext(Dispatchers.Main) {
                    val activity: T? = activityRef.get()
                    if (AbstractFragment.isLiveActivity(activity)) {
                        // Re-enters showEntry on Main; it takes the activation branch once
                        // isLoaded() is true.
                        area.showEntry(activity!!, activeEntry, extraArgs)
                    }
                }
            } catch (e: Exception) {
                // the entry is simply not shown
            }
        }
    }

    /**
     * Only a ChurchActivity can show an entry; any other activity only produces a warning.
     */
    protected open fun <T : LibAbstractActivity<LibApplication>> activateEntry(
        activity: T,
        entry: I?,
        extraArgs: Bundle? = null
    ) {
        if ( activity is ChurchActivity) {
            if(entry != null) {
                activity.selectAreaItem(this, entry, extraArgs)
            }
            else {
                Log.w(TAG, this.javaClass.simpleName + ".activateEntry() called with a NULL entry!!")
            }
        }
        else {
            Log.w(TAG, this.javaClass.simpleName + ".activateEntry() called with activity class " + activity.javaClass.simpleName)
        }


    }




    ////////////////////////////////////////////////////////////////////////////
    // Internal static variables and methods

    companion object {
        /**
         * Stack traces from failed loads are printed only when this is true.
         */
        private const val DEBUG = false
        private val TAG = AbstractBasicFeedArea::class.java.simpleName
    }
}
