package com.vallenor.library.features.common

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.annotation.PluralsRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.util.BannerHelper
import com.vallenor.library.util.ThemeHelper
import java.lang.ref.WeakReference

/**
 * A fragment class with an owner activity of the given type.
 * If a fragment can be associated with an area then that can be specified.
 *
 * @param AC the owner activity class
 */
open class AbstractFragment<A : AbstractArea, AC : LibAbstractActivity<LibApplication>> : Fragment() {

    @JvmField
    var owner: AC? = null

    @JvmField
    var mApplication: LibApplication? = null
    @JvmField
    protected var mAreaId: String? = null

    private var area: A? = null

    /*
	* This method returns the area selected in this fragment or NULL if none is selected
	*/
    open fun getArea(): A? {
        return area
    }

    private var bannerHelper: BannerHelper? = null
    protected fun setBannerHelper(bannerHelper: BannerHelper?) {
        this.bannerHelper = bannerHelper
    }

    fun getBannerHelper(): BannerHelper? {
        return bannerHelper
    }

    private var church: Church? = null

    /**
     * This method returns the current church for this fragment.
     *
     * @return the church
     */

    open fun getChurch(): Church? {
        return church
    }

    protected open fun setChurch(church: Church?) {
        this.church = church
    }

    open fun getTitle(): String? {
        return getArea()?.longTitle
    }

    fun getThemeHelper(): ThemeHelper {
        return owner!!.getThemeHelper()
    }

    fun getQuantityString(@PluralsRes resId: Int, num: Int): String {
        // num is both the plural quantity and the only format argument; for example, num = 3 with
        // "%d songs" gives "3 songs".
        return resources.getQuantityString(resId, num, num)
    }

    fun getQuantityString(
        @PluralsRes resId: Int, num: Int, vararg formatArgs: Any?,
    ): String {
        return resources.getQuantityString(resId, num, *formatArgs)
    }

    // builds the debug message; nothing is logged
    fun LogMethod_d(tag: String?, msg: String) {
        StringBuilder().append(javaClass.simpleName).append(".").append(msg)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The type argument of AC is not checked. A context that is not a LibAbstractActivity
        // leaves owner null, and the owner!! calls elsewhere then throw.
        owner = if (context is LibAbstractActivity<*>) context as AC else null
        mApplication = LibApplication.getInstance()
    }

    /**
     * This will add more arguments to those already provided by the initial call to newInstance()
     *
     * @param mewArgs another set of arguments to be added
     */
    fun addArguments(mewArgs: Bundle?) {
        // A null bundle is ignored. Keys that already exist are overwritten by the new ones, and
        // Fragment.setArguments rejects changes once the fragment's state is saved.
        mewArgs?.let {
            var arguments = arguments
            if (arguments == null) {
                arguments = Bundle()
            }
            arguments.putAll(mewArgs)
            setArguments(arguments)
        }
    }

    override fun onDetach() {
        mApplication = null
        owner = null
        setChurch(null)
        // setArea(null) also clears mAreaId, so a later attach falls back to the id in the
        // arguments.
        setArea(null)
        super.onDetach()
    }

    protected open fun restoreState(state: Bundle?) {
        // do nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // restoreState runs only when the fragment is recreated, never on first creation.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
        // observe church changes
        ChurchRepository.getChurchViewModel().getChurch()
                .observe(viewLifecycleOwner, onChurchChange)
    }

    /**
     * The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. LiveData
     * delivers its current value on observe, so notifyChurch can run right after onViewCreated.
     */
    private val onChurchChange = Observer<Church?> { t -> notifyChurch(t) }

    /**
     * Try to load an area from the current changed church
     */
    protected open fun restoreArea() {
        // A kept id wins: the arguments are read only when no area id has been recorded yet.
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
                setArea(getChurch()!!.getAreaById(mAreaId) as A?)
            }
        }
    }

    protected open fun notifyChurch(newChurch: Church?) {
        setChurch(newChurch)
        restoreArea()
    }

    override fun onResume() {
        super.onResume()
        if (owner != null) {
            owner!!.setupDisplayHomeUp()
        }
        if (owner is ChurchActivity && getArea() != null) {
            (owner as ChurchActivity).showHomeMessagePanel(getArea())
        }
    }

    /*
	* Sets the new area value
	*/
    open fun setArea(newArea: A?) {
        this.area = newArea
        val area = getArea()
        // mAreaId always mirrors the current area, and a null area clears it.
        mAreaId = area?.id
        // The title is set once per request: the flag resets after the first non-null area, and
        // later areas leave the title alone.
        if (setTitleOnAreaLoad && getArea() != null) {
            owner!!.setTitle(getTitle())
            setTitleOnAreaLoad = false
        }
        if (owner is ChurchActivity && getArea() != null) {
            (owner as ChurchActivity).showHomeMessagePanel(getArea())
        }
    }

    /*
* This method will call on the children first and if the
* child does not handle it we will.
*/
    open fun onBackPressed(): Boolean {
        if (owner != null) {
            val childFragments = childFragmentManager.fragments
            if (!childFragments.isEmpty()) {
                // we have children, send it to them to handle.
                val last = childFragments[childFragments.size - 1]
                // Only the last child fragment is asked. A child that is not an AbstractFragment,
                // or has no owner, makes this return false.
                if (last is AbstractFragment<*, *>) {
                    if (last.onBackPressed()) {
                        // the child has already handled it
                        return true
                    }
                }
            }
        }
        return false
    }

    private var setTitleOnAreaLoad = false
    fun setSetTitleOnAreaLoad(setTitleOnAreaLoad: Boolean) {
        this.setTitleOnAreaLoad = setTitleOnAreaLoad
    }

    /**
     * This method is used to determine if we should display the home up menu item
     *
     * @return TRUE if we add a back button to the Action Bar otherwise we don't
     */
    fun shouldDisplayHomeUp(): Boolean {
        // This is true only while the fragment is added and not detached, and its child back stack
        // holds at least one entry.
        return Companion.isLiveFragment(this) && childFragmentManager.backStackEntryCount > 0
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // we are only concerned with the menu object if it has any visible items
        if (menu.hasVisibleItems()) {
            val menuItemColor = owner!!.menuItemColor
            val enabledColorFilter: ColorFilter = owner!!.getMenuItemColorFilter(menuItemColor)
            val disabledColorFilter: ColorFilter = owner!!.menuItemDisabledColorFilter
            // now go through each menu item and make the icons the correct color
            val menuItemCount = menu.size()
            for (cnt in 0 until menuItemCount) {
                val item = menu.getItem(cnt)
                val icon = item.icon
                // Items without an icon are skipped. Disabled items get their own filter so they
                // look different from enabled ones.
                icon?.colorFilter = if (item.isEnabled) enabledColorFilter else disabledColorFilter
            }
        }
    }

    val isLiveFragment: Boolean
        get() = Companion.isLiveFragment(owner, this)

    companion object {
        private val TAG = AbstractFragment::class.java.simpleName
        private const val DEBUG = false

        fun isLiveFragment(fragment: Fragment?): Boolean {
            // isAdded alone does not rule out a detached fragment, so both checks are needed.
            return fragment != null && !fragment.isDetached && fragment.isAdded
        }

        fun isLiveFragment(activity: LibAbstractActivity<*>?, fragment: Fragment?): Boolean {
            return activity != null && isLiveFragment(fragment)
        }

        fun isLiveFragment(activityRef: WeakReference<out LibAbstractActivity<*>?>, fragment: Fragment?): Boolean {
            return isLiveFragment(activityRef.get(), fragment)
        }

        /**
         * @param activity the activity to check
         * @return true if it is NOT null and has not been destroyed or is not finishing
         */
        @JvmStatic
        fun isLiveActivity(activity: LibAbstractActivity<*>?): Boolean {
            return activity != null && !activity.isDestroyed && !activity.isFinishing
        }
    }
}
