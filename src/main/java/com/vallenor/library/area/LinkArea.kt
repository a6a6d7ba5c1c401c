package com.vallenor.library.area

import android.net.Uri

import com.vallenor.library.features.WebBrowserFragment
import com.vallenor.library.media.Media
import com.vallenor.library.model.Church
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.util.StringUtils

import java.util.Locale

import org.w3c.dom.Element

/**
 * An area that is a link: its element's `url` (with "{id}" standing for the church id) opens in the
 * in-app browser, or in the external one when `useExternalBrowser="true"`.
 * The companion classifies and adjusts the URLs that the app is asked to open.
 */
class LinkArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<WebBrowserFragment<*>> {

    var url: String? = null
        private set

    var isUseExternalBrowser: Boolean = false
        private set

    override fun initFromXML(e: Element) {
        super.initFromXML(e)

        val url = e.getAttribute("url")
        if (StringUtils.isNotBlank(url)) {
            this.url = fixURls(url.replace("{id}", church.id))
        }
        // Only "true", in any letter case, sends the link to the external browser.
        isUseExternalBrowser = e.getAttribute("useExternalBrowser").toBoolean()
    }

    /**
     * The in-app browser on the link (ChurchActivity opens the external one when
     * checkUseExternalBrowser says so).
     */
    override fun getFragment(): WebBrowserFragment<*> = WebBrowserFragment.newInstance(url, id)

    companion object {
        const val AREA_TYPE = "link"

        /**
         * Path endings of video files (played by the video player, not shown as a web page).
         */
        private val VIDEO_FILE_EXTENSIONS = arrayOf(".mp4", ".m4v", ".mov", ".m3u8")

        /**
         * URL schemes (and their separators) that the in-app browser can show.
         */
        private val WEB_SCHEMES = arrayOf("http:", "https:")

        private val SCHEME_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

        /**
         * What a tap on a link to this URL does:
         * - a link to an area of this app → Area;
         * - `tel:` → PhoneNumber, `sms:`/`smsto:` → SMSNumber, `mailto:` → Email;
         * - a URL handled by one of the church's external apps → ExternalApp;
         * - a YouTube, Vimeo or Facebook video, or a video file → Video;
         * - any other URL → WebUrl;
         * - no URL → None.
         */
        @JvmStatic
        fun getLinkType(church: Church?, url: String?): ClickTarget.GOTOITEMTYPE {
            if (url == null || url.isBlank()) {
                return ClickTarget.GOTOITEMTYPE.None
            }
            val trimmedUrl = url.trim()
            val lowerUrl = trimmedUrl.lowercase(Locale.ROOT)
            return when {
                ClickTarget.Companion.getAreaIdFromAppUrl(trimmedUrl) != null -> ClickTarget.GOTOITEMTYPE.Area
                lowerUrl.startsWith("tel:") -> ClickTarget.GOTOITEMTYPE.PhoneNumber
                lowerUrl.startsWith("sms:") || lowerUrl.startsWith("smsto:") -> ClickTarget.GOTOITEMTYPE.SMSNumber
                lowerUrl.startsWith("mailto:") -> ClickTarget.GOTOITEMTYPE.Email
                church?.getExternalAppForUrl(trimmedUrl) != null -> ClickTarget.GOTOITEMTYPE.ExternalApp
                Media.isHTML5Video(trimmedUrl) || isVideoFile(trimmedUrl) -> ClickTarget.GOTOITEMTYPE.Video
                else -> ClickTarget.GOTOITEMTYPE.WebUrl
            }
        }

        /**
         * Whether the URL opens in the external browser instead of the in-app one: when the link
         * area asks for it, when the church asks for it (option `useExtBrowser_Android`), and for
         * what the in-app browser cannot show (other schemes than http/https, PDF files).
         */
        @JvmStatic
        fun checkUseExternalBrowser(url: String?, area: AbstractArea?, church: Church?): Boolean {
            if (url == null || url.isBlank()) {
                return false
            }
            if (area is LinkArea && area.isUseExternalBrowser) {
                return true
            }
            if (church != null && church.isUseExternalBrowser) {
                return true
            }
            val lowerUrl = url.trim().lowercase(Locale.ROOT)
            if (WEB_SCHEMES.none { lowerUrl.startsWith(it) }) {
                return true
            }
            return lowerPath(lowerUrl).endsWith(".pdf")
        }

        /**
         * Cleans a URL typed into the church's content: trims it, gives a URL without a scheme
         * ("www.example.org/page") the https scheme, and encodes spaces.
         */
        @JvmStatic
        fun fixURls(url: String?): String? {
            if (url == null) {
                return null
            }
            var fixedUrl = url.trim()
            if (fixedUrl.isNotEmpty() && !SCHEME_PATTERN.containsMatchIn(fixedUrl)) {
                fixedUrl = "https://$fixedUrl"
            }
            return fixedUrl.replace(" ", "%20")
        }

        private fun isVideoFile(url: String): Boolean {
            val path = lowerPath(url.lowercase(Locale.ROOT))
            return VIDEO_FILE_EXTENSIONS.any { path.endsWith(it) }
        }

        private fun lowerPath(lowerUrl: String): String {
            return Uri.parse(lowerUrl).path ?: ""
        }
    }
}
