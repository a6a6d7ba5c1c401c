/*
 * Binds one event as a list row with an image, title, start-date text and an optional registration
 * button. On each bind, bindViewEntry sets every one of these views. The button opens the event's
 * registration URL as given, with no query parameters added.
 */
package com.vallenor.library.features.events

import android.view.View
import com.vallenor.library.ChurchActivity
import com.vallenor.library.area.EventsArea
import com.vallenor.library.databinding.ListitemEventImageBinding
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.Event

class EventImageHolder(
    binding: ListitemEventImageBinding?,
    fragment: EventsFragment,
) : AreaItemHolder<Event, ListitemEventImageBinding, EventsAdapter, EventsFragment>(
    binding,
    fragment,
) {
    /**
     * Reads entry at tap time and passes the area itself, as well as its id, to goUrl.
     */
    private val registrationOnClickListener = View.OnClickListener {
        val registrationUrl = entry!!.registrationUrl

        if (!registrationUrl.isNullOrBlank()) {
            (fragment.activity as ChurchActivity).goUrl(registrationUrl, fragment.getArea()!!.id, fragment.getArea())
        }
    }

    override fun bindViewEntry() {
        // Image
        binding!!.itemImage.visibility = View.VISIBLE
        setSmallImage(fragment, entry!!.imageURL, binding.itemImage)

        // Title
        binding.itemTitle.text = entry!!.title

        // Description
        binding.itemDescription1.text = EventsArea.formatEventStartDate(
            fragment!!.requireContext(),
            entry!!,
        )


        // Registration button
        if (!entry!!.registrationUrl.isNullOrBlank()) {
            binding.itemRegistrationButton.visibility = View.VISIBLE
            fragment.getThemeHelper().setChurchButtonInverseTheme(binding.itemRegistrationButton)
            binding.itemRegistrationButton.setOnClickListener(registrationOnClickListener)
        } else {
            // Hidden for events without a registration URL. Visibility is set on every bind
            // because holders are reused.
            binding.itemRegistrationButton.visibility = View.GONE
        }
    }

    companion object {
        private val TAG = EventImageHolder::class.java.simpleName
        private const val DEBUG = false
    }
}
