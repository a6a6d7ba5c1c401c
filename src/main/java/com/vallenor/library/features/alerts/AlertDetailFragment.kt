/*
 * Shows one alert in full for a church and lets the user open its link, view its image full screen
 * and toggle whether it is read. Selecting an alert through onItemSelected marks it read, fills
 * the bound views, builds the click target from the alert's alternate URL and sets the banner.
 * onClick then routes taps on the link and banner views to the owning activity. The options menu
 * carries a read toggle whose icon and title follow the alert's state, and markAlertRead refreshes
 * that menu after each change. The binding and banner helper are created in onCreateView and must
 * exist before an item is selected.
 */
package com.vallenor.library.features.alerts

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.vallenor.library.ChurchActivity
import com.vallenor.library.ImageViewerActivity
import com.vallenor.library.R
import com.vallenor.library.area.AlertsArea
import com.vallenor.library.databinding.FragmentAlertDetailBinding
import com.vallenor.library.features.common.AbstractItemChurchFragment
import com.vallenor.library.model.Alert
import com.vallenor.library.model.BasicClickTarget
import com.vallenor.library.model.Church
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.util.BannerHelper
import com.vallenor.library.util.DateUtils

class AlertDetailFragment : AbstractItemChurchFragment<Alert, AlertsArea, ChurchActivity>(), View.OnClickListener {
    /*
     * View Binding
     */
    private var _binding: FragmentAlertDetailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroy clears it.
     */
    private val binding: FragmentAlertDetailBinding get() = _binding!!

    private var _banner: BannerHelper? = null
    private val banner: BannerHelper get() = _banner!!

    private var mAlert: Alert? = null
    override fun getSelectedItem(): Alert? = mAlert

    override fun setSelectedItem(newItem: Alert?) {
        mAlert = newItem
    }

    override fun onItemSelected(item: Alert?): Boolean {
        // When the superclass declines the selection, nothing is changed and false is returned.
        return if (super.onItemSelected(item)) {
            // Opening an alert counts as reading it, which also refreshes the menu toggle.
            markAlertRead(true)
            binding.apply {
                date.text = DateUtils.formatMediumDateTime(owner, item!!.date)
                title.text = item.title
                description.text = item.contentHTML
                description.movementMethod = LinkMovementMethod.getInstance()
                // clickTarget is lateinit and assigned only here, so link taps rely on an item
                // having been selected first.
                clickTarget = BasicClickTarget.buildClickTargetFromURL(owner!!, getChurch()!!, item.alternateURL, true)
                // The link button shows only when the URL resolves to a target; a None type hides
                // it.
                if (clickTarget.gotoItemType != ClickTarget.GOTOITEMTYPE.None) {
                    link.visibility = View.VISIBLE
                    link.setOnClickListener(this@AlertDetailFragment)
                    link.text = clickTarget.title
                } else {
                    link.visibility = View.GONE
                }
                banner.setBanner(this@AlertDetailFragment, view, item.imageURL)
                // the alert's image is the banner: a tap opens it full screen
                root.findViewById<View>(R.id.banner)!!.setOnClickListener(this@AlertDetailFragment)
            }
            true
        } else false
    }

    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)
        newChurch?.let {
            // Theme colours are applied only when a church is given; a null church leaves the
            // views unchanged.
            owner!!.themeHelper.setChurchThemeColor(binding.date)
            owner!!.themeHelper.setChurchButtonInverseTheme(binding.link)
        }
    }

    private lateinit var clickTarget: BasicClickTarget

    override fun onClick(v: View) {
        // Taps are ignored until an alert is selected.
        mAlert?.let {
            when (v.id) {
                R.id.link -> owner!!.handleClick(clickTarget)
                R.id.banner -> ImageViewerActivity.showImage(owner, mAlert!!.imageURL, getArea()!!.title)
            }
        }
    }

    /**
     * Menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_alert_detail, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // With no alert selected, the menu item keeps its inflated icon and title.
        mAlert?.let {
            val item: MenuItem = menu.findItem(R.id.menu_alert_mark_unread)
            // Icon and title name the opposite of the current state, e.g. a read alert offers mark
            // unread.
            item.setIcon(if (it.isRead) R.drawable.ic_markunread_black_24dp else R.drawable.ic_drafts_black_24dp)
            item.setTitle(if (it.isRead) R.string.menu_alerts_mark_unread else R.string.menu_alerts_mark_read)
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.menu_alert_mark_unread -> {
                mAlert?.let {
                    // Flips the read state; the menu item counts as handled even when no alert is
                    // selected.
                    markAlertRead(!it.isRead)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * View Lifecycle
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAlertDetailBinding.inflate(inflater, container, false)
        _banner = BannerHelper(owner!!)
        // Hands the inflated root to the superclass's own onCreateView overload, whose result
        // becomes the fragment's view.
        return onCreateView(binding.root, inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        _binding = null
        _banner = null
        super.onDestroy()
    }

    private fun markAlertRead(newReadStatus: Boolean) {
        mAlert?.let {
            // The read state is stored through the application's alert notification utilities.
            mApplication!!.alertsNotificationUtils.setAlertRead(it, newReadStatus)
        }
        // The menu is invalidated even with no alert, so onPrepareOptionsMenu redraws the toggle.
        owner!!.invalidateOptionsMenu()
    }

    companion object {
        /**
         * Set to true to enable debugging output.
         */
        private const val DEBUG = false
        private val TAG = AlertDetailFragment::class.java.simpleName

        fun newInstance(args: Bundle?): AlertDetailFragment {
            val fragment: AlertDetailFragment = AlertDetailFragment()
            fragment.arguments = args
            // The options menu is enabled at creation so the read toggle appears.
            fragment.setHasOptionsMenu(true)
            return fragment
        }
    }
}
