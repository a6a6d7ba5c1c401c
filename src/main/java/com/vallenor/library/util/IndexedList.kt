package com.vallenor.library.util

import com.vallenor.library.model.Entry
import com.vallenor.library.repository.ListResult
import java.util.Date

/**
 * The entries of a feed area: a list in feed order that also finds entries by id, and remembers
 * the feed date of the last full load and whether a load has happened at all.
 */
class IndexedList<I : Entry> : ArrayList<I>() {

    /** Feed date of the last load that set the whole list, null before any. */
    var lastUpdate: Date? = null

    private var loaded = false

    // Index by id, rebuilt lazily whenever the list has been changed since it was built.
    private val index = HashMap<String, I>()
    private var indexedModCount = -1

    fun isLoaded(): Boolean = loaded

    fun getById(id: String?): I? {
        if (id == null) return null
        if (indexedModCount != modCount) {
            index.clear()
            for (entry in this) {
                // The first entry with an id wins, as a linear search would find it.
                index.putIfAbsent(entry.id, entry)
            }
            indexedModCount = modCount
        }
        return index[id]
    }

    override fun set(index: Int, element: I): I {
        // ArrayList.set does not count as a structural change, so the index is invalidated here.
        indexedModCount = -1
        return super.set(index, element)
    }

    /**
     * Replaces the whole list with the result of a first (or changed) load. A result without
     * entries means "unchanged": the current entries stay, only the date and the loaded flag are
     * updated.
     */
    fun setAll(result: ListResult<out I>) {
        result.items?.let {
            clear()
            addAll(it)
        }
        lastUpdate = result.lastUdated
        loaded = true
    }

    /**
     * Appends the entries of a further page. Entries whose id is already present replace the old
     * ones in place, so a page that overlaps the previous one does not duplicate entries.
     */
    fun addAll(result: ListResult<out I>) {
        result.items?.forEach { entry ->
            val old = getById(entry.id)
            if (old != null) {
                set(indexOf(old), entry)
            } else {
                add(entry)
            }
        }
        if (!loaded) {
            lastUpdate = result.lastUdated
            loaded = true
        }
    }

    override fun clear() {
        super.clear()
        lastUpdate = null
        loaded = false
    }
}
