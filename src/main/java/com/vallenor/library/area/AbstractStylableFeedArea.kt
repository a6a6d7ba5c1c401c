package com.vallenor.library.area

import androidx.core.content.ContextCompat

import com.vallenor.library.R
import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry
import com.vallenor.library.util.ColorUtil
import com.vallenor.library.util.ThemeHelper

import org.w3c.dom.Element

/**
 * A feed area whose list the church styles: a list or a 2-column grid, with the grid's margin,
 * background colour and text colour. Attributes of the area's element:
 * `displayType` ("grid" or "list"), `margin` (dp), `backgroundColor`, `textColor` (hex colours).
 */
abstract class AbstractStylableFeedArea<I : Entry, F>(
    church: Church,
    areaType: String,
    id: String,
    defaultFeedHref: String
) : AbstractFeedArea<I, F>(church, areaType, id, defaultFeedHref) {

    enum class DISPLAY_TYPE {
        GRID,
        LIST
    }

    /**
     * Further area types that this area also serves (e.g. the detail and player screens of its
     * entries).
     */
    open val areaTypeAlias: Array<String> = emptyArray()

    var displayType: DISPLAY_TYPE = DISPLAY_TYPE.LIST
        private set

    /**
     * Margin around the grid items, in pixels.
     */
    var margin: Int = ThemeHelper.dipToPixels(DEFAULT_MARGIN_DP).toInt()
        private set

    var backgroundColor: Int = ContextCompat.getColor(application, R.color.area_grid_background)
        private set

    var textColor: Int = ContextCompat.getColor(application, R.color.area_grid_text)
        private set

    override fun initFromXML(e: Element) {
        super.initFromXML(e)

        // Anything but "grid", in any letter case, is a list.
        displayType = if (DISPLAY_TYPE.GRID.name.equals(e.getAttribute("displayType").trim(), ignoreCase = true)) {
            DISPLAY_TYPE.GRID
        } else {
            DISPLAY_TYPE.LIST
        }
        // A missing or malformed margin keeps the default.
        val marginDp = e.getAttribute("margin").trim().toFloatOrNull() ?: DEFAULT_MARGIN_DP
        margin = ThemeHelper.dipToPixels(marginDp).toInt()
        backgroundColor = ColorUtil.decodeHexColor(application, e, "backgroundColor", R.color.area_grid_background)
        textColor = ColorUtil.decodeHexColor(application, e, "textColor", R.color.area_grid_text)
    }

    companion object {
        private const val DEFAULT_MARGIN_DP = 16f
    }
}
