package com.vallenor.library.features.prayerwall

import android.text.format.DateFormat
import com.vallenor.library.databinding.ListitemGenericDateBinding
import com.vallenor.library.features.common.DateItemDetailHolder
import com.vallenor.library.model.PrayRequest

class PayerWallHolder(binding: ListitemGenericDateBinding?, fragment: PrayerWallFragment?)
    : DateItemDetailHolder<PrayRequest, ChurchPrayRequestAdapter, PrayerWallFragment?>(binding, fragment, true, false) {

    /**
     * binding and entry must be set before this runs, or the !! assertions throw. Month is the
     * locale's short name and day is two digits, so 5 March gives Mar and 05.
     */
    override fun bindViewEntry() {
        binding!!.month.text = DateFormat.format("MMM", entry!!.date)
        binding.day.text = DateFormat.format("dd", entry!!.date)
        binding.itemTitle.text = entry!!.title
        binding.itemDescription1.text = entry!!.author
    }

}
