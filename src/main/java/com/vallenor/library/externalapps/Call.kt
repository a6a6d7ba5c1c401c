package com.vallenor.library.externalapps

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.R
import com.vallenor.library.analytics.Stats
import com.vallenor.library.area.AbstractArea

/**
 * Phone calls: opens the dialer with the number filled in (the user still confirms the call).
 */
object Call {
    private val TAG = Call::class.java.simpleName

    private val PREFIXES = arrayOf("tel://", "tel:", "telprompt://", "telprompt:")

    /**
     * Turns a phone link ("tel:+1 555 0100", "tel://5550100", "telprompt:…") into the bare number;
     * anything else is returned trimmed.
     */
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        for (prefix in PREFIXES) {
            if (trimmed.startsWith(prefix, ignoreCase = true)) {
                return Uri.decode(trimmed.substring(prefix.length)).trim()
            }
        }
        return trimmed
    }

    /**
     * @param number            the number, bare or as a tel: link; nothing happens when it is blank
     * @param callerDescription what asked for the call (logged as the action)
     * @param area              the area the number comes from, if any
     */
    fun makeCall(activity: Activity, number: String?, callerDescription: String?, area: AbstractArea?) {
        if (number.isNullOrBlank()) {
            return
        }
        val phone = normalizeUrl(number)
        Stats.logAction(churchIdOf(activity, area), callerDescription, "Call")
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "makeCall() no dialer for $phone", e)
            Toast.makeText(activity, R.string.external_action_not_available, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The church of the area, else the church shown by the activity.
     */
    private fun churchIdOf(activity: Activity, area: AbstractArea?): String? {
        if (area != null) {
            return area.church.id
        }
        return (activity as? LibAbstractActivity<*>)?.church?.id
    }
}
