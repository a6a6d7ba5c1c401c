package com.vallenor.library.area

import com.vallenor.library.model.Church

/**
 * Marks a church with several campuses: the campuses themselves come from the church document's
 * `<multiCampus>` element (Church.getMembers()).
 */
class MultiCampusArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id) {

    companion object {
        const val AREA_TYPE = "multicampus"
    }
}
