/*
 * Shows the signed-in user's page in the bottom sheet. The name follows THubManager.userViewModel
 * for as long as the view lives. The my details and giving history buttons ask the activity to
 * select the church's area of that type. Sign out ends the THub session and then closes the sheet.
 */
package com.vallenor.library.features.thub

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.GivingHistoryArea
import com.vallenor.library.area.UserDetailsArea
import com.vallenor.library.area.UserProfileArea
import com.vallenor.library.features.common.AbstractFragment

/**
 * The signed-in user's page of the user bottom sheet (UserProfileArea): the user's name, my
 * details, giving history, and sign out.
 */
class UserProfileFragment : AbstractFragment<UserProfileArea, ChurchActivity>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_user_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as ChurchActivity
        view.findViewById<Toolbar>(R.id.toolbar)!!.apply {
            inflateMenu(R.menu.menu_user_login)
            // Any toolbar menu item closes the sheet; returning true marks the click as handled.
            setOnMenuItemClickListener { activity.closeUserBottomSheet(); true }
        }
        // The observer is bound to the view's lifecycle, so later publishes, such as after an edit
        // or a refresh, rewrite the name, and a null user clears it.
        THubManager.userViewModel.user.observe(viewLifecycleOwner) { user ->
            view.findViewById<TextView>(R.id.user_name)!!.text = user?.fullName
        }
        view.findViewById<View>(R.id.my_details_button)!!.setOnClickListener {
            // The area is null when the activity has no church or the church has no area of this
            // type.
            activity.selectArea(activity.church?.getAreaByType(UserDetailsArea.AREA_TYPE), null)
        }
        view.findViewById<View>(R.id.giving_history_button)!!.setOnClickListener {
            activity.selectArea(activity.church?.getAreaByType(GivingHistoryArea.AREA_TYPE), null)
        }
        view.findViewById<View>(R.id.sign_out_button)!!.setOnClickListener {
            // Logout runs first, so the session has ended before the sheet closes.
            THubManager.logout()
            activity.closeUserBottomSheet()
        }
    }
}
