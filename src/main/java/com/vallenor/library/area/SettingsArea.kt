package com.vallenor.library.area

import androidx.fragment.app.Fragment

import com.vallenor.library.features.settings.SettingsFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.Icon

/**
 * The app's settings (push notifications, rating the app, contacting the church, refreshing the
 * church). The settings screen is a fragment of type F: SettingsFragment, or an app's subclass of
 * it.
 */
open class SettingsArea<F : Fragment>(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<F> {

    /**
     * The settings screen: SettingsFragment (an app's subclass overrides this to give its own).
     */
    @Suppress("UNCHECKED_CAST")
    override fun getFragment(): F? {
        return SettingsFragment() as F
    }

    companion object {
        const val AREA_TYPE = "settings"

        /**
         * The icon of the settings' "contact support" button (life ring).
         */
        @JvmField
        val contactSupportIcon = Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf1cd)
    }
}
