/*
 * Adds a church name line and area logging to the profile-picture fragment, and sends each cropped
 * picture URI to the view model's updatePicture.
 */
package com.vallenor.library.features.thub

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.vallenor.library.R
import com.vallenor.library.analytics.Stats
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.model.User

abstract class AbstractUserDetailsFragment<A : AbstractArea> : AbstractProfilePictureFragment<A>() {

    companion object {
        private val TAG = AbstractUserDetailsFragment::class.java.simpleName
        private const val DEBUG = false
    }

    protected var churchNameView : TextView? = null

    public override fun onStart() {
        super.onStart()

        // Logs the area on every start. The owner must be set, or the !! throws.
        Stats.logArea(owner!!.church, getArea())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        churchNameView = view.findViewById(R.id.church_name)
    }

    /**
     * The crop result goes straight to the shared view model and is not shown here.
     */
    override fun updateProfilePicture(profileUri: Uri) {
        viewModel.updatePicture(profileUri)
    }

    /**
     * The parent updates the picture and name first, then the church name is set. getChurch()
     * returning null throws on the !!.
     */
    override fun updateUser(user: User?) {
        super.updateUser(user)
        churchNameView!!.text = getChurch()!!.name
    }
}
