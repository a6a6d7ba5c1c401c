/*
 * Binds one event as a list row with its title, start-date text, a month/day badge and an optional
 * registration button. When the button is tapped, the registration URL is taken from the entry
 * bound at that moment. If the URL passes isBreezeFormUrl and a user is signed in, the user's
 * profile fields are added to it as query parameters before the activity opens it.
 */
package com.vallenor.library.features.events

import android.net.Uri
import android.text.format.DateFormat
import android.view.View
import com.vallenor.library.ChurchActivity
import com.vallenor.library.area.EventsArea
import com.vallenor.library.databinding.ListitemEventDateBinding
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Event

class EventDetailHolder(
    binding: ListitemEventDateBinding,
    fragment: EventsFragment,
) : AreaItemHolder<Event, ListitemEventDateBinding, EventsAdapter, EventsFragment>(
    binding,
    fragment,
) {
    /**
     * Reads entry when tapped rather than when the listener is built, so a recycled holder opens
     * the URL of the event it currently shows.
     */
    private val registrationOnClickListener = View.OnClickListener {
      var registrationUrl = entry!!.registrationUrl

      if (!registrationUrl.isNullOrBlank()) {

          // Breeze forms get the signed-in user's details pre-filled
          if (isBreezeFormUrl(registrationUrl)) {
              // With no signed-in user, the URL is opened unchanged.
              THubManager.user?.let {
                  val newParams = mapOf(
                      "firstname" to it.firstName,
                      "lastname" to it.lastName,
                      "email" to it.email,
                      "phone" to it.phoneNumber,
                      "street" to it.addressLine1,
                      "city" to it.addressCity,
                      "state" to it.addressState,
                      "zip" to it.addressPostCode,
                  )

              registrationUrl = addParametersToUrl(registrationUrl, newParams)
              }
          }

          (fragment.activity as ChurchActivity).goUrl(registrationUrl, fragment.getArea()!!.id)
      }
    }

    /**
     * Accepts only https URLs whose whole lowercased host matches breezeHostPattern. The leading
     * label cannot contain a dot, so a host with two labels before the listed domain fails.
     */
    private fun isBreezeFormUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            breezeHostPattern.matches(host.lowercase())
    }

    /**
     * The query is cleared and rebuilt, and every existing key is re-added with all its values. A
     * new key equal to an existing one is added as a second value and does not replace the first.
     */
    private fun addParametersToUrl(existingUrl: String, newParams: Map<String, String?>): String {
        val uri = Uri.parse(existingUrl)
        val builder = uri.buildUpon().clearQuery()

        // Re-add existing query params
        for (key in uri.queryParameterNames) {
            for (value in uri.getQueryParameters(key)) {
                builder.appendQueryParameter(key, value)
            }
        }

        // Add new params; a field the profile lacks is left out
        for ((key, value) in newParams) {
            if (value != null) builder.appendQueryParameter(key, value)
        }

        return builder.build().toString()
    }

    override fun bindViewEntry() {
        // Title
        binding!!.itemTitle.text = entry!!.title

        // Description
        binding.itemDescription1.text = EventsArea.formatEventStartDate(
            fragment!!.requireContext(),
            entry!!,
        )

        // Date
        if (entry!!.start != null) {
            // For example, a start in early March gives "Mar" and "05", because dd pads the day to
            // two digits.
            binding.month.text = DateFormat.format("MMM", entry!!.start)
            binding.day.text = DateFormat.format("dd", entry!!.start)

            fragment.getThemeHelper().setChurchThemeColor(binding.month, binding.day)
        } else {
            // Cleared because holders are reused, and the previous event's month and day would
            // otherwise stay on screen.
            binding.month.text = ""
            binding.day.text = ""
        }

        // Registration button
        if (!entry!!.registrationUrl.isNullOrBlank()) {
            binding.itemRegistrationButton.visibility = View.VISIBLE
            fragment.getThemeHelper().setChurchButtonInverseTheme(binding.itemRegistrationButton)
            binding.itemRegistrationButton.setOnClickListener(registrationOnClickListener)
        } else {
            // GONE rather than INVISIBLE, so the row keeps no space for the button; the hidden
            // button cannot be tapped.
            binding.itemRegistrationButton.visibility = View.GONE
        }
    }

    companion object {
        private val TAG = EventDetailHolder::class.java.simpleName
        private val breezeHostPattern = Regex("""[\w-]*\.(breezechms|breezeqa)\.(com|eu|com\.au)""")
        private const val DEBUG = false
    }
}
