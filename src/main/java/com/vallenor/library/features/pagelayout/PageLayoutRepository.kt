package com.vallenor.library.features.pagelayout

import android.util.Log
import arrow.core.Either
import com.vallenor.library.R
import com.vallenor.library.area.PageLayoutArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.model.Icon
import com.vallenor.library.model.MenuItem
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.ListResult
import com.vallenor.library.util.ColorUtil
import com.vallenor.library.util.ThemeHelper
import com.vallenor.library.util.XMLUtils
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.net.MalformedURLException
import java.util.Date

/**
 * Reads a page layout feed: an Atom-like feed whose root carries the layout and whose entries are
 * the tiles, in display order.
 *
 * ```
 * <feed xml:base="…">
 *   <updated>…</updated>
 *   <c:layout menuType="Stacked|Square|Thumbnail|ListView|FeaturedContent" listViewType="Standard|ButtonStyle"
 *             margin="4" (dp) backgroundColor="#RRGGBB" doNotDisplayIcons="false">
 *     <c:banner image="images/banner.png" type="Area" areaId="events"/>   (goto attributes, see below)
 *   </c:layout>
 *   <entry>
 *     <id>…</id> <title>…</title> <link type="image/png" href="…"/>
 *     <c:tile size="Half|Full|Third|Feature|HalfSquare|FullHalfTall|FullThirdTall"
 *             textPlacementVertical="Top|Middle|Bottom" textPlacementHorizontal="Left|Center|Right"
 *             textSize="16" (sp) textWeight="Normal|Bold|Light" textColor="#…" labelColor="#…"
 *             backgroundColor="#…" icon="f028" iconColor="#…" shadowColor="#…"
 *             showTextDropShadow="true" textDropShadowColor="#…" textSpacer="false"
 *             subTitle1="…" subTitle2="…"/>
 *     <c:goto type="None|Area|AreaItem|WebUrl|Video|Email|PhoneNumber|SMSNumber|ExternalApp"
 *             areaId="…" areaType="…" itemId="…" url="…" useExternalBrowser="false"/>
 *     <c:group style="Horizontal|Vertical|Cards" maxItems="5">       (featured content)
 *       <c:card title="…" image="…" subTitle1="…" (goto attributes)/>  (Cards only)
 *     </c:group>
 *   </entry>
 * </feed>
 * ```
 * A goto without a type but with a url is typed from the url when tapped. An AreaItem tile takes
 * the id of the entry it opens (itemId), so two tiles of a layout cannot open the same entry. The group's entries come
 * from the area given by the goto's areaId (which "view all" opens).
 */
object PageLayoutRepository : AbstractXMLFeedRepository<PageLayoutArea, MenuItem>() {
    private val TAG = PageLayoutRepository::class.java.simpleName
    private const val DEBUG = false

    private const val DEFAULT_MARGIN_DP = 4f
    private const val DEFAULT_TEXT_SIZE_SP = 16f

    override fun buildEntryFromXML(church: Church?, e: Element?): MenuItem = MenuItem(church)

    /**
     * Applies the feed's layout to the area, then reads the tiles.
     */
    override fun processFeedXML(area: PageLayoutArea, root: Element, page: Int, lastUpdated: Date): Either<ErrorResult, ListResult<MenuItem>> {
        val baseURL = root.getAttribute("xml:base")
        val layout = firstChild(root, "c:layout")
        if (layout != null) {
            val banners = ArrayList<ClickTarget>()
            var bannerURL: String? = null
            for (b in children(layout, "c:banner")) {
                val banner = MenuItem(area.church)
                banner.setId(area.id + "-banner-" + banners.size)
                banner.areaId = area.id
                decodeGoto(banner, b, baseURL)
                if (bannerURL == null) {
                    bannerURL = resolveURL(baseURL, b.getAttribute("image"))
                }
                banners.add(banner)
            }
            area.setLayout(
                enumAttr(layout, "menuType", PageLayoutArea.MENUTYPE.None),
                enumAttr(layout, "listViewType", PageLayoutArea.LISTVIEWTYPE.Standard),
                ThemeHelper.dipToPixels(floatAttr(layout, "margin", DEFAULT_MARGIN_DP)).toInt(),
                layout.getAttribute("doNotDisplayIcons").toBoolean(),
                ColorUtil.decodeHexColor(application, layout, "backgroundColor", R.color.pagelayout_background),
                bannerURL,
                banners
            )
        } else {
            Log.w(TAG, "processFeedXML() the feed of area ${area.id} has no c:layout")
        }
        return super.processFeedXML(area, root, page, lastUpdated)
    }

    override fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        val item = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore) as MenuItem? ?: return null

        firstChild(e, "c:tile")?.let { decodeTile(item, it) }
        firstChild(e, "c:goto")?.let { decodeGoto(item, it, baseUrl) }
        // The area opens an entry by the tapped entry's id (AbstractBasicFeedArea.showEntry), so an
        // AreaItem tile takes the id of the entry it opens.
        if (item.gotoItemType == ClickTarget.GOTOITEMTYPE.AreaItem && !item.gotoItemId.isNullOrBlank()) {
            item.setId(item.gotoItemId)
        }
        firstChild(e, "c:group")?.let { g ->
            val style = enumAttr(g, "style", MenuItem.GroupInfo.STYLE.Horizontal)
            val group = MenuItem.GroupInfo(style, intAttr(g, "maxItems", MenuItem.GroupInfo.ALL_ITEMS))
            if (style == MenuItem.GroupInfo.STYLE.Cards) {
                for (c in children(g, "c:card")) {
                    val card = MenuItem(church)
                    card.setId(item.id + "-card-" + group.childrenCount)
                    card.areaId = item.areaId
                    card.setTitle(XMLUtils.getFromXML(c.getAttribute("title")))
                    card.subTitle1 = XMLUtils.getFromXML(c.getAttribute("subTitle1"))
                    card.setOnceImageURL(resolveURL(baseUrl, c.getAttribute("image")))
                    decodeGoto(card, c, baseUrl)
                    group.addChildren(card)
                }
            }
            item.groupInfo = group
        }
        return item
    }

    private fun decodeTile(item: MenuItem, t: Element) {
        if (t.hasAttribute("size")) {
            item.stackedTileSize = enumAttr(t, "size", MenuItem.STACKEDTILESIZE.Third)
        }
        item.textPlacementVertical = enumAttr(t, "textPlacementVertical", item.textPlacementVertical)
        item.textPlacementHorizontal = enumAttr(t, "textPlacementHorizontal", item.textPlacementHorizontal)
        item.textWeight = enumAttr(t, "textWeight", item.textWeight)
        item.textSize = ThemeHelper.spToPixels(floatAttr(t, "textSize", DEFAULT_TEXT_SIZE_SP))
        item.textColor = ColorUtil.decodeHexColor(application, t, "textColor", R.color.pagelayout_tile_text)
        item.labelColor = ColorUtil.decodeHexColor(application, t, "labelColor", R.color.pagelayout_tile_label)
        item.backgroundColor = ColorUtil.decodeHexColor(application, t, "backgroundColor", R.color.pagelayout_tile_background)
        item.iconColor = ColorUtil.decodeHexColor(application, t, "iconColor", R.color.pagelayout_tile_icon)
        item.shadowColor = ColorUtil.decodeHexColor(application, t, "shadowColor", R.color.pagelayout_tile_shadow)
        item.textDropShadowColor = ColorUtil.decodeHexColor(application, t, "textDropShadowColor", R.color.pagelayout_tile_text_drop_shadow)
        item.isShowTextDropShadow = t.getAttribute("showTextDropShadow").toBoolean()
        item.isTextSpacer = t.getAttribute("textSpacer").toBoolean()
        if (t.hasAttribute("subTitle1")) item.subTitle1 = XMLUtils.getFromXML(t.getAttribute("subTitle1"))
        if (t.hasAttribute("subTitle2")) item.subTitle2 = XMLUtils.getFromXML(t.getAttribute("subTitle2"))

        var iconCode = t.getAttribute("icon").trim()
        if (iconCode.startsWith("0x") || iconCode.startsWith("0X")) iconCode = iconCode.substring(2)
        if (iconCode.isNotBlank()) {
            try {
                item.icon = Icon(Icon.TYPE.FONTAWESOME_FONT, iconCode.toInt(16))
            } catch (nfe: NumberFormatException) {
                Log.w(TAG, "decodeTile() tile ${item.id}: icon is not a hex code: $iconCode")
            }
        }
    }

    /**
     * Reads where a tap leads from the goto attributes of g.
     */
    private fun decodeGoto(item: MenuItem, g: Element, baseURL: String?) {
        val url = g.getAttribute("url").trim()
        item.setGotoItemType(when {
            g.hasAttribute("type") -> enumAttr(g, "type", ClickTarget.GOTOITEMTYPE.None)
            url.isNotEmpty() -> ClickTarget.GOTOITEMTYPE.DEFER_TYPE
            else -> ClickTarget.GOTOITEMTYPE.None
        })
        val areaId = g.getAttribute("areaId").trim()
        if (areaId.isNotEmpty()) item.areaId = areaId
        if (g.hasAttribute("areaType")) item.setAreaType(g.getAttribute("areaType").trim())
        if (g.hasAttribute("itemId")) item.setGotoItemId(g.getAttribute("itemId").trim())
        if (url.isNotEmpty()) item.setGotoUrl(resolveURL(baseURL, url))
        item.setUseExternalBrowser(g.getAttribute("useExternalBrowser").toBoolean())
    }

    /**
     * Resolves a relative http(s) url against the feed's base; urls of other schemes (tel:, sms:, …)
     * are kept as they are. A blank url gives null.
     */
    private fun resolveURL(baseURL: String?, url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            decodeURL(baseURL, XMLUtils.getFromXML(url)).toString()
        } catch (e: MalformedURLException) {
            url.trim()
        }
    }

    private fun children(parent: Element, tagName: String): List<Element> {
        val result = ArrayList<Element>()
        val nl = parent.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            if (n.nodeType == Node.ELEMENT_NODE && (n as Element).tagName == tagName) result.add(n)
        }
        return result
    }

    private fun firstChild(parent: Element, tagName: String): Element? = children(parent, tagName).firstOrNull()

    private inline fun <reified E : Enum<E>> enumAttr(e: Element, name: String, default: E): E {
        val value = e.getAttribute(name).trim()
        return enumValues<E>().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: default
    }

    private fun floatAttr(e: Element, name: String, default: Float): Float =
        e.getAttribute(name).trim().toFloatOrNull() ?: default

    private fun intAttr(e: Element, name: String, default: Int): Int =
        e.getAttribute(name).trim().toIntOrNull() ?: default
}
