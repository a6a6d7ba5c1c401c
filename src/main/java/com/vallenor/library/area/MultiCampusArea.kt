package com.vallenor.library.area

import com.vallenor.library.features.multicampus.MultiCampusFragment
import com.vallenor.library.model.Church

/**
 * Marks a church with several campuses: the campuses themselves come from the church document's
 * `<multiCampus>` element (Church.getMembers()). Its screen (MultiCampusFragment) lists them and
 * switches the home church to the one chosen.
 */
class MultiCampusArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<MultiCampusFragment> {

    override fun getFragment(): MultiCampusFragment = MultiCampusFragment.newInstance(arguments)

    companion object {
        const val AREA_TYPE = "multicampus"
    }
}
