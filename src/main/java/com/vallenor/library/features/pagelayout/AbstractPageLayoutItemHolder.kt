package com.vallenor.library.features.pagelayout

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.vallenor.library.area.PageLayoutArea
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.model.MenuItem
import com.vallenor.library.util.ThemeHelper

abstract class AbstractPageLayoutItemHolder<VDB : ViewBinding> :
    AreaItemHolder<MenuItem, VDB, PageLayoutAdapter, PageLayoutFragment> {
    //region Constants
    companion object {
        private val TAG = AbstractPageLayoutItemHolder::class.java.simpleName
        private const val DEBUG = false
    }
    //endregion

    // region private properties
    private var savedHeight: Int
    private var bannerClickTarget: ClickTarget? = null
    // endregion

    //region protected properties
    @JvmField
    protected val themeHelper: ThemeHelper
    //endregion

    //region private propeties
    /*
    Key of the saved height in the saved state bundle
     */
    private val heightStoreId: String
        get() = baseStoreId + "SAVEDSTATE_HEIGHT"
    //endregion

    //region protected properties
    /*
    The area of the owning page layout fragment
     */
    protected val area: PageLayoutArea
        get() {
            // Throws unless the fragment has an area.
            return fragment!!.getArea()!!
        }

    /*
    Prefix for the keys of this item's saved state
     */
    protected val baseStoreId: String
        get() {
            // Holds only while an entry is bound; an entry id "42" gives keys like
            // "42_SAVEDSTATE_HEIGHT", so items do not share stored values.
            return entry!!.id + "_"
        }
    //endregion


    //region public constructors
    constructor(
        rootView: View,
        fragment: PageLayoutFragment,
        menuItemsAdapter: PageLayoutAdapter,
        clickTarget: ClickTarget?
    ) :
            super(rootView, fragment, menuItemsAdapter) {
        savedHeight = -1
        themeHelper = menuItemsAdapter.themeHelper
        this.bannerClickTarget = clickTarget
    }

    constructor(
        binding: VDB,
        fragment: PageLayoutFragment,
        menuItemsAdapter: PageLayoutAdapter
    ) :
            super(binding, fragment, menuItemsAdapter) {
        savedHeight = -1
        themeHelper = menuItemsAdapter.themeHelper
    }
    //endregion

    //region public methods
    /*
     * apply a previously stored height to the item view
     */
    open fun applyStoredState() {
        // Only a positive height counts, and it is applied once; resetting to -1 keeps later binds
        // from reusing it.
        if (savedHeight > 0) {
            itemView.layoutParams.height = savedHeight
            savedHeight = -1
        }
    }

    /*
     * restore information in the viewholder from previously stored values
     */
    open fun restoreState(state: Bundle?) {
        // Throws on a null bundle; a missing key gives -1, meaning no stored height.
        savedHeight = state!!.getInt(
            heightStoreId,
            -1
        )
    }

    /*
     * Set text attributes for menu item or title item, e.g. color, text type, size etc.
     */
    protected fun setTitleAttributes(item: MenuItem, titleView: TextView) {

        titleView.text = item.title
        titleView.setTextColor(item.textColor)
        // The size is used as raw pixels, with no density scaling.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.textSize)
        titleView.setBackgroundColor(item.labelColor)
        when (item.textWeight) {
            MenuItem.TEXT_WEIGHT.Bold -> titleView.setTypeface(null, Typeface.BOLD)
            MenuItem.TEXT_WEIGHT.Light -> {
                titleView.setTypeface(null, Typeface.NORMAL)
                // Light text is 90% of the item size, overriding the size set above, e.g. 40px
                // becomes 36px.
                titleView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    item.textSize * 0.9f
                )
            }
            else -> titleView.setTypeface(null, Typeface.NORMAL)
        }

        // horizontal item placement
        val gravity: Int = when (item.textPlacementHorizontal) {
            MenuItem.TEXTPLACEMENTHORIZONTAL.Center -> Gravity.CENTER_HORIZONTAL
            MenuItem.TEXTPLACEMENTHORIZONTAL.Left -> Gravity.LEFT
            MenuItem.TEXTPLACEMENTHORIZONTAL.Right -> Gravity.RIGHT
            else -> Gravity.LEFT
        }
        titleView.gravity = gravity
    }

    /**
     * Store the measured height of the item view so it can be restored later.
     */
    open fun storeState(outState: Bundle?) {
        // Before layout the measured height is 0; skipping it keeps an unmeasured view from
        // replacing a stored height. With a null bundle, the height is still kept in this holder.
        if (itemView.measuredHeight > 0) {
            savedHeight = itemView.measuredHeight
            outState?.putInt(heightStoreId, savedHeight)
        }
    }

    /*
     * reset the view holder to default state
     */
    override fun unbindViewEntry() {
        super.unbindViewEntry()

        savedHeight = -1
        // A recycled holder would otherwise keep the previous item's fixed height.
        itemView.layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
    }
    //endregion
}
