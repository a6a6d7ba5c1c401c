package com.vallenor.library.area

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.features.thub.UserProfileFragment
import com.vallenor.library.features.thub.identity.MagicLinkSendEmailFragment
import com.vallenor.library.model.Church

/**
 * An area shown in the church screen's user bottom sheet (ChurchActivity.selectArea opens it
 * there) rather than in the content frame.
 */
interface UserSheetArea

/**
 * The user's account: signed out (or with the login arguments) the magic-link sign-in, signed in
 * the user's page (my details, giving history, sign out). Not declared in the church document:
 * the decoder adds it with the id "user-profile".
 */
class UserProfileArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<Fragment>, UserSheetArea {

    /** The arguments that open the sign-in page of the area. */
    fun getArgumentsForLoginIn(): Bundle = Bundle().apply { putBoolean(ARG_LOGIN, true) }

    override fun getFragment(): Fragment =
        if (THubManager.isLoggedIn) UserProfileFragment() else MagicLinkSendEmailFragment.newInstance()

    companion object {
        const val AREA_TYPE = "user-profile"
        const val ARG_LOGIN = "com.vallenor.library.area.UserProfileArea.ARG_LOGIN"
    }
}

/** The signed-in user's details (MyDetailsFragment); the decoder adds it with the id "user-details". */
class UserDetailsArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<Fragment>, UserSheetArea {

    override fun getFragment(): Fragment = com.vallenor.library.features.thub.MyDetailsFragment.newInstance(null)

    companion object {
        const val AREA_TYPE = "user-details"
    }
}
