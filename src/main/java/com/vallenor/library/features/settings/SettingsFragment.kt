/*
 * Shows the settings screen and keeps it in step with the church data the fragment receives.
 * onCreateView inflates the layout and caches the buttons. The first setChurch call after that
 * fills in icons, email/support buttons, about text and version, and later calls are treated as
 * refresh results. A refresh click runs a two-stage animation: the sync drawable's end callback
 * starts the sync-to-done drawable, whose end callback restores the button. Toggling push
 * notifications flips a flag that onStop reports. setChurch dereferences the cached views and
 * calls requireView, so it relies on onCreateView having run first.
 */
package com.vallenor.library.features.settings

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.analytics.Stats
import com.vallenor.library.area.SettingsArea
import com.vallenor.library.features.WebBrowserFragment
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.Icon
import com.vallenor.library.util.DeviceUtil
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.util.Date
import kotlin.jvm.JvmField

/**
 *  A fragment that contains a list of customizable items, external links and some basic information about the creator.
 * The "communities" entries are for now for group notification settings.
 *
 */
open class SettingsFragment : AbstractFragment<SettingsArea<*>, ChurchActivity>(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private var refreshButton: MaterialButton? = null
    private var supportButton: MaterialButton? = null
    private var emailButton: MaterialButton? = null
    private var pushGroupNotificationsButton: MaterialButton? = null
    private var rateButton: MaterialButton? = null
    private var privacyPolicyButton: MaterialButton? = null
    private var aboutView: TextView? = null
    /**
     * Flipped on every push-notification change, so two toggles cancel out (false, true, false)
     * and onStop reports only a net change.
     */
    private var changedNotificationsEnabled: Boolean = false
    /**
     * Set only by a refresh click, so setChurch shows the "not updated" snackbar after an explicit
     * refresh but stays silent for other deliveries.
     */
    private var refreshingChurch: Boolean = false


    /**
     * Lazy because creation dereferences owner, which must be attached before the drawable is
     * first used.
     */
    private val syncAnimation by lazy{createSyncAnimation()}

    /**
     * Also lazy; the sync animation's end callback reaches it, so it is built only when the first
     * stage finishes.
     */
    private val syncToDoneAnimation by lazy { createSyncToDoneAnim() }


    /**
     * The start callback switches the label to "refreshing" and blocks clicks, so a second refresh
     * cannot start mid-animation. The end callback hands the button over to the sync-to-done
     * stage.
     */
    private fun createSyncAnimation(): AnimatedVectorDrawableCompat {
        val syncDrawable = AnimatedVectorDrawableCompat.create(owner!!, R.drawable.avd_sync)!!
        val syncAnimationCallback = object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                super.onAnimationEnd(drawable)
                refreshButton!!.icon = syncToDoneAnimation
                syncToDoneAnimation.start()
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)
                refreshButton!!.setText(R.string.settings_refreshing)
                refreshButton!!.isClickable = false
            }
        }
        syncDrawable.registerAnimationCallback(syncAnimationCallback)

        return syncDrawable

    }

    /**
     * Its end callback closes the cycle started by the refresh click: label, empty icon and
     * clickability go back to the state onCreateView sets.
     */
    private fun createSyncToDoneAnim(): AnimatedVectorDrawableCompat {
        val syncToDoneDrawable = AnimatedVectorDrawableCompat.create(owner!!, R.drawable.avd_sync_to_done)!!

        val syncToDoneAnimationCallback = object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                super.onAnimationEnd(drawable)
                refreshButton!!.setText(R.string.settings_refresh)
                refreshButton!!.setIconResource(R.drawable.empty)
                refreshButton!!.isClickable = true
            }

        }
        syncToDoneDrawable.registerAnimationCallback(syncToDoneAnimationCallback)
        return syncToDoneDrawable
    }


    /**
     * To add an icon to a floating action button
     * @param button, the button to add the icon to
     * @param icon, the icon to add
     */
    protected fun addIconToButton(button: MaterialButton?, icon: Icon) {
        // Uses the floating-action-button size. The !! throws if the button was never found, so
        // this only works after onCreateView.
        val drawable = icon.getDrawable(Icon.SIZE.FLOAT_ACTION_BUTTON)
        button!!.icon = drawable
    }

    /**
     * Only delegates to the superclass.
     */
    override fun getChurch(): Church? {
        return super.getChurch()
    }

    /**
     * Builds the version string shown in the settings from the app version.
     * @return A string containing the app version
     */
    protected open val versionString: String?
        get() = getString(R.string.info_version, DeviceUtil.getAppVersion(mApplication))

    /**
     * @param buttonView   the changed button
     * @param isChecked,    the new state
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        // Only the push-notification switch is handled; changes from any other compound button are
        // ignored.
        if (buttonView.id == R.id.settings_push_notifications) {
            mApplication!!.settingsUtils.pushNotificationsEnabled = isChecked
            changedNotificationsEnabled = !changedNotificationsEnabled
        }
    }

    /**
     * A general on click listener for any of the buttons or the website link
     * @param v the clicked view
     */
    override fun onClick(v: View) {
        // Dispatches on view id; ids not listed fall through with no action.
        when (v.id) {
            R.id.email_button -> owner!!.sendEmail(getChurch()!!.email, "EmailUs", null)
            // developed and version get this listener only in setChurch, and only when
            // appWebsiteUrl is not blank.
            R.id.bottom_panel, R.id.developed, R.id.version -> owner!!.goUrl(getChurch()!!.appWebsiteUrl, "VisitChurchLinkWebsite", getArea())
            R.id.privacy_policy_button -> {
                // The policy page opens in a web browser fragment inside a settings bottom sheet,
                // and this fragment's arguments are forwarded to it.
                val fragment = WebBrowserFragment.newInstance("https://appmaker.example/legal/privacy-policy", getArea()!!.id)
                fragment.addArguments(arguments)
                owner!!.openUserBottomSheet(fragment, ChurchActivity.BOTTOM_SHEET_TYPE.SETTINGS, false, false)
            }
            // Swaps in and starts the sync animation, then marks a refresh as pending. The
            // refreshed church comes back later through setChurch.
            R.id.refresh_button -> {
                refreshButton!!.icon = syncAnimation
                syncAnimation.start()
                refreshingChurch = true
                owner!!.refreshChurch()
            }

            R.id.settings_group_notifications -> {
                // Looks up the area by the fixed id "notification-settings" and passes this
                // fragment's arguments on to it.
                val notificationsArea = getChurch()!!.getAreaById("notification-settings")
                owner!!.selectArea(notificationsArea, arguments)
            }
        }
    }

    /**
     * Create the view and attach buttons to their respective listeners
     * @param inflater The inflater
     * @param container The container
     * @param savedInstanceState The saved instance state
     * @return The created view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val v: View = inflater.inflate(R.layout.fragment_settings, container, false)
        // A freshly created view starts with no unreported notification change and no pending
        // refresh (see also the reset below).
        changedNotificationsEnabled = false
        pushGroupNotificationsButton = v.findViewById(R.id.settings_group_notifications)
        pushGroupNotificationsButton!!.visibility = View.VISIBLE
        pushGroupNotificationsButton!!.setOnClickListener(this)
        rateButton = v.findViewById(R.id.rate_app_store_button)
        rateButton!!.setOnClickListener(owner!!.rateAppOnStoreOnClickListener)
        emailButton = v.findViewById(R.id.email_button)
        supportButton = v.findViewById(R.id.support_button)
        privacyPolicyButton = v.findViewById(R.id.privacy_policy_button)
        privacyPolicyButton!!.setOnClickListener(this)
        aboutView = v.findViewById(R.id.developed)
        refreshButton = v.findViewById(R.id.refresh_button)
        // The button carries an empty icon until a refresh swaps in an animation.
        refreshButton!!.setIconResource(R.drawable.empty)
        refreshButton!!.setOnClickListener(this)
        refreshingChurch = false
        return v
    }

    /**
     * updates the stats analtyics for this fragment and its area
     */
    override fun onStart() {
        super.onStart()

        // Logs the church and area on every start, not only the first one.
        Stats.logArea(getChurch(), getArea())
    }

    override fun onStop() {
        super.onStop()
        // Reports at most once per stop, and only after a net change in the push setting.
        if (changedNotificationsEnabled) {
            mApplication!!.reportHomeOrFavoritesChanges()
        }
    }

    /**
     * Customize the view with information from the church.
     * @param newChurch The church
     */
    override fun setChurch(newChurch: Church?) {
        // Read before super replaces the church. A null value means no church was set yet, so the
        // full first-time setup runs; otherwise the call is handled as an update.
        val oldUpdated: Date? = getChurch()?.updated
        super.setChurch(newChurch)
        if (newChurch != null) {
            if (oldUpdated == null) {
                addIconToButton(pushGroupNotificationsButton, notificationsIcon)
                addIconToButton(rateButton, rateIcon)
                addIconToButton(privacyPolicyButton, privacyPolicyIcon)

                // A blank or missing church email hides both the email and the support buttons.
                if (newChurch.email.isNullOrBlank()) {
                    emailButton!!.visibility = View.GONE
                    supportButton!!.visibility = View.GONE
                } else {
                    emailButton!!.visibility = View.VISIBLE
                    emailButton!!.setOnClickListener(this)

                    addIconToButton(emailButton, sendChurchEmailIcon)
                    supportButton!!.visibility = View.VISIBLE
                    supportButton!!.setOnClickListener((owner!!).contactSupportOnCLickListener)
                    addIconToButton(supportButton, SettingsArea.contactSupportIcon)
                }

                // Set the text and color
                aboutView!!.text = newChurch.aboutAppDescription
                aboutView!!.setTextColor(newChurch.themeColor)

                // requireView throws if the fragment's view has not been created yet.
                val versionTextView = requireView().findViewById<TextView>(R.id.version)!!
                versionTextView.text = versionString

                // Without a website URL, the about text and version stay non-clickable.
                if (!newChurch.appWebsiteUrl.isNullOrBlank()) {
                    aboutView!!.setOnClickListener(this)
                    versionTextView.setOnClickListener(this)
                }
            } else {
                // Stops the sync animation started by a refresh click, if one is running.
                syncAnimation.stop()
                // Only a strictly later timestamp counts as an update. An equal or earlier
                // timestamp shows the "not updated" message only when a refresh was requested, and
                // otherwise nothing is shown.
                if (newChurch.updated.after(oldUpdated)){
                    // Discards every ViewModel held in the activity's store before announcing the
                    // update.
                    owner!!.viewModelStore.clear()
                    Snackbar.make((owner!!).rootLayout, R.string.church_updated_snack_message, Snackbar.LENGTH_LONG).show()
                } else if(refreshingChurch){
                    Snackbar.make((owner!!).rootLayout, R.string.church_not_updated_snack_message, Snackbar.LENGTH_LONG).show()
                }
                // Cleared so later deliveries that were not requested do not show the "not
                // updated" message.
                refreshingChurch = false
            }
        }
    }

    companion object {
        private const val DEBUG = false
        private val TAG = SettingsFragment::class.java.simpleName
        /**
         * Icons drawn from the FontAwesome font by glyph code.
         */
        private val rateIcon = Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf005)
        private val sendChurchEmailIcon = Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf003)
        private val privacyPolicyIcon = Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf05a)

        @JvmField
        val notificationsIcon = Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf1d8)

    }
}
