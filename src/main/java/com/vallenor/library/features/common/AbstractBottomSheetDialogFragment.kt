/*
 * A base bottom sheet dialog fragment that binds to its host activity and resolves an area from
 * that activity's church. On attach it takes the activity as owner, copies the owner's church, and
 * restoreArea looks the area up by an id taken from mAreaId or the fragment arguments.
 * notifyChurch repeats that lookup when the church changes. onDetach clears owner, application,
 * church and area, so getThemeHelper and onResume, which dereference owner, must run only while
 * attached.
 */
package com.vallenor.library.features.common

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.model.Church
import com.vallenor.library.util.BannerHelper
import com.vallenor.library.util.ThemeHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class AbstractBottomSheetDialogFragment<A : AbstractArea, AC : LibAbstractActivity<*>?> :
    BottomSheetDialogFragment() {

    @JvmField
    var owner: AC? = null

    @JvmField
    protected var mApplication: LibApplication? = null
    @JvmField
    protected var mAreaId: String? = null

    /**
     * This method returns the area selected in this fragment or NULL if none is selected
     */

    open var area: A? = null
        set(value) {
            field = value
            // Only a non-null area updates mAreaId, so setting area to null in onDetach keeps the
            // last id for restoreArea to reuse on the next attach.
            if (field != null) {
                mAreaId = field?.id
            }
        }

    private var bannerHelper: BannerHelper? = null
    protected fun setBannerHelper(bannerHelper: BannerHelper?) {
        this.bannerHelper = bannerHelper
    }

    fun getBannerHelper(): BannerHelper? {
        return bannerHelper
    }

    private var church: Church? = null

    open fun getChurch(): Church? {
        return church
    }

    protected open fun setChurch(church: Church?) {
        this.church = church
    }

    fun getThemeHelper(): ThemeHelper {
        return owner!!.themeHelper
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        owner = if (context is Activity) context as AC else null
        mApplication = LibApplication.getInstance()
        setChurch(owner!!.church)
        // The church must be set first, because restoreArea can only look the area up when a
        // church is present.
        restoreArea()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialog)
    }

    override fun onDetach() {
        mApplication = null
        owner = null
        setChurch(null)
        area = null
        super.onDetach()
    }

    /**
     * Try to load an area from the current changed church
     */
    protected open fun restoreArea() {
        // An id that is already held takes priority, and the argument is read only when no id is
        // held.
        if (mAreaId == null) {
            // attempt to get a default value from the arguments
            val arguments = arguments
            if (arguments != null) {
                mAreaId = arguments.getString("com.vallenor.XTRA_AREA_ID")
            }
        }
        if (getChurch() != null) {
            // verify the id before using it
            if (mAreaId != null && !mAreaId!!.isBlank()) {
                area = getChurch()!!.getAreaById(mAreaId) as A?
            }
        }
    }

    /**
     * Replaces the church and looks the area up again, using the current mAreaId.
     */
    protected open fun notifyChurch(church: Church?) {
        setChurch(church)
        restoreArea()
    }

    override fun onResume() {
        super.onResume()
        owner!!.setupDisplayHomeUp()
        // The home message panel appears only when the owner is a ChurchActivity and an area has
        // been resolved.
        if (owner is ChurchActivity && area != null) {
            (owner as ChurchActivity).showHomeMessagePanel(area)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog exists by this point, which initDialog needs because requireDialog throws
        // when there is none.
        initDialog()
    }

    // makes the status bar behind the dialog translucent and transparent
    private fun initDialog() {
        requireDialog().window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        requireDialog().window?.statusBarColor =
            ResourcesCompat.getColor(resources, android.R.color.transparent, null)
    }

    companion object {
        private val TAG = AbstractBottomSheetDialogFragment::class.java.simpleName
        private const val DEBUG = false
    }
}
