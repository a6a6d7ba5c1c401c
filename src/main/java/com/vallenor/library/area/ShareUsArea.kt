package com.vallenor.library.area

import com.vallenor.library.model.Church

/**
 * The menu entry that shares the church's app (LibApplication.getAppShareText).
 */
class ShareUsArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id) {

    companion object {
        const val AREA_TYPE = "shareus"
    }
}
