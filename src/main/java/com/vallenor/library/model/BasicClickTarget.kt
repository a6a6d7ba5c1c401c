/*
 * Describes where a tap should lead: a GOTOITEMTYPE kind plus the fields that kind needs, such as
 * an area type and id, an item id, a URL with an external-browser flag, or a View.OnClickListener
 * that handles the tap directly. The setters are protected, so values come from the constructors,
 * the subclasses and the companion factory. AreaClickTarget registers itself as its own listener
 * and selects its area in a ChurchActivity. VideoClickTarget builds a Media for its URL on demand.
 * buildClickTargetFromURL classifies a URL, fills the matching fields and returns the shared NONE
 * whenever no target can be made.
 */
package com.vallenor.library.model

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.area.LinkArea
import com.vallenor.library.area.ShareUsArea
import com.vallenor.library.externalapps.Call
import com.vallenor.library.externalapps.Email
import com.vallenor.library.externalapps.SMS
import com.vallenor.library.media.Media
import com.vallenor.library.model.ClickTarget.GOTOITEMTYPE
import kotlin.jvm.JvmOverloads

open class BasicClickTarget : ClickTarget {

    // region Attributes
    override var gotoItemType: ClickTarget.GOTOITEMTYPE = ClickTarget.GOTOITEMTYPE.None
        protected set
    override var areaType: String? = null
        protected set
    override var areaId: String? = null
        protected set
    override var gotoItemId: String? = null
        protected set
    override var gotoUrl: String? = null
        protected set

    override var isUseExternalBrowser: Boolean = false
        protected set

    override var title: String? = null
    var icon: Icon? = null
        protected set
    // endregion
    // region View.OnClickListener Attributes
    var onClickListener: View.OnClickListener? = null
        /**
         * Set by the listener constructor and by AreaClickTarget; buildClickTargetFromURL leaves
         * it null except for area links.
         */
        protected set
    // endregion

    // region Constructors
    constructor(linkType: ClickTarget.GOTOITEMTYPE) : super() {
        // Every other field keeps its default, so the caller or the companion factory has to fill
        // in the URL and title afterwards.
        gotoItemType = linkType
    }

    /**
     * With a null area the target falls back to None and carries no area type or id, but the title
     * and icon are still kept.
     */
    protected constructor(area: AbstractArea?, title: String?, icon: Icon?) {

        if (area != null) {
            this.gotoItemType = ClickTarget.GOTOITEMTYPE.Area
            this.areaType = area.type
            this.areaId = area.id
        } else {
            this.gotoItemType = ClickTarget.GOTOITEMTYPE.None
            this.areaId = null
            this.areaType = null
        }
        this.title = title
        this.icon = icon
    }

    /**
     * Takes the icon from the area itself, so a null area also gives a null icon.
     */
    constructor(area: AbstractArea?, title: String?) : this(area, title, area?.icon) {}

    /**
     * Points at one item inside an area. With a null area the kind becomes None and the icon is
     * cleared, and gotoItemId stays null, so areaItemId is dropped.
     */
    constructor(area: AbstractArea?, areaItemId: String?, title: String?) {
        if (area != null) {
            this.gotoItemType = ClickTarget.GOTOITEMTYPE.AreaItem
            this.areaType = area.type
            this.areaId = area.id
            this.icon = area.icon
            this.gotoItemId = areaItemId
        } else {
            this.gotoItemType = ClickTarget.GOTOITEMTYPE.None
            this.areaType = null
            this.areaId = null
            this.icon = null
        }
        this.title = title
    }

    /**
     * The area fields stay null, and useExternalBrowser is stored exactly as given.
     */
    constructor(gotoUrl: String?, title: String?, useExternalBrowser: Boolean) {
        this.gotoItemType = ClickTarget.GOTOITEMTYPE.WebUrl
        this.gotoUrl = gotoUrl
        this.title = title
        isUseExternalBrowser = useExternalBrowser
    }

    /**
     * The kind stays None, so no navigation comes from the type; the tap is left to the given
     * listener.
     */
    constructor(title: String?, icon: Icon?, onClickListener: View.OnClickListener?) {
        this.gotoItemType = ClickTarget.GOTOITEMTYPE.None
        this.icon = icon
        this.title = title
        this.onClickListener = onClickListener
    }
    // endregion

    open class AreaClickTarget : BasicClickTarget, View.OnClickListener {

        // region Private Attributes
        private val activity: ChurchActivity
        private val area: AbstractArea?
        // endregion

        // region Constructor
        @JvmOverloads
        constructor(activity: ChurchActivity, area: AbstractArea, title: String? = area.shortTitle)
            : super(area, title) {
            this.activity = activity
            this.area = area
            // Registering itself here means every AreaClickTarget handles its own taps. When the
            // title is left out it defaults to area.shortTitle, and @JvmOverloads gives Java
            // callers that shorter form as well.
            this.onClickListener = this
        }

        /**
         * Unlike the other constructor, this one accepts a null area, which makes the kind None
         * through the base constructor.
         */
        constructor(activity: ChurchActivity, area: AbstractArea?, title: String?, icon: Icon?)
            : super(area, title, icon) {
            this.activity = activity
            this.area = area
            this.onClickListener = this
        }
        // endregion

        // region View.OnClickListener Methods
        override fun onClick(v: View) {
            // The `!!` throws if this target was built with a null area.
            activity.selectArea(area!!, null)
        }
        // endregion
    }

    // region ClickTarget Class
    class VideoClickTarget(url: String?) : BasicClickTarget(ClickTarget.GOTOITEMTYPE.Video), Media.MediaProvider {

        // region Private Attributes
        private var _media: Media? = null
        // endregion

        init {
            // Runs after the base constructor has set the kind to Video, so the URL is the only
            // field this adds.
            gotoUrl = url
        }

        // region MediaProvider Methods
        override fun getMedia(): Media {
            // The Media is built once and cached, so its type, URL and title come from the first
            // call; a title set later does not reach the cached Media.
            if (_media == null) {
                // HTML5 and YouTube URLs count as streaming video, and a URL that matches neither
                // check becomes a plain video.
                val mediaType =
                    if (Media.Companion.isHTML5Video(gotoUrl) || Media.Companion.isYoutubeVideo(gotoUrl)) {
                        Media.TYPE.MEDIA_TYPE_STREAMING_VIDEO
                    } else {
                        Media.TYPE.MEDIA_TYPE_VIDEO
                    }
                val media = Media()
                _media = media
                media.type = mediaType
                media.url = gotoUrl
                media.title = title
            }
            return _media!!
        }

        override fun getMediaArguments(): Bundle {
            // Returns a new empty Bundle on each call, because this target passes no extra
            // arguments.
            return Bundle()
        }
    }
    // endregion

    companion object {

        // region Constants
        private val DEBUG = false
        private val TAG = ShareUsArea::class.java.simpleName

        /**
         * A single shared instance is returned for every URL that cannot be resolved, so its
         * public title is shared by all of those results.
         */
        val NONE = BasicClickTarget(ClickTarget.GOTOITEMTYPE.None)
        // endregion

        // region Public Methods
        fun buildClickTargetFromURL(
            activity: Activity, church: Church, url: String?,
            forceExternal: Boolean = false
        ): BasicClickTarget {
            // There are three paths. Video and Area links get their own subclasses, every other
            // kind starts as a plain BasicClickTarget and is filled in per kind, and a null left
            // at the end becomes NONE.
            var result: BasicClickTarget? = null

            val linkType = LinkArea.Companion.getLinkType(church, url)
            // For a video link the external-browser flag comes from LinkArea alone; forceExternal
            // is not applied here.
            if (linkType === GOTOITEMTYPE.Video) {
                result = VideoClickTarget(url)
                result.isUseExternalBrowser = LinkArea.Companion.checkUseExternalBrowser(url, null, church)
                result.title = activity.getString(R.string.action_watch_video)
            } else if (linkType === GOTOITEMTYPE.Area) {
                // Look up the Area this points to
                val areaId = ClickTarget.Companion.getAreaIdFromAppUrl(url)
                // If the app URL's area id is not found in the church, there is no result and the
                // caller gets NONE.
                val area = church.getAreaById(areaId)
                if (area != null) {
                    // For area links the activity must be a ChurchActivity, or this cast throws.
                    result = AreaClickTarget(activity as ChurchActivity, area)
                }
            } else {
                result = BasicClickTarget(linkType)
                when (linkType) {
                    GOTOITEMTYPE.PhoneNumber -> {
                        // Phone and SMS links need a non-null url because of the `!!`, and both
                        // have the external-browser flag cleared.
                        result.gotoUrl = Call.normalizeUrl(url!!)
                        result.isUseExternalBrowser = false
                        result.title = activity.getString(R.string.action_make_call)
                    }

                    GOTOITEMTYPE.SMSNumber -> {
                        result.gotoUrl = SMS.normalizeUrl(url!!)
                        result.isUseExternalBrowser = false
                        result.title = activity.getString(R.string.action_send_sms)
                    }

                    GOTOITEMTYPE.Email -> {
                        // Unlike phone and SMS, the url goes to Email.normalizeUrl without a `!!`
                        // check.
                        result.gotoUrl = Email.normalizeUrl(url)
                        result.isUseExternalBrowser = false
                        result.title = activity.getString(R.string.action_send_email)
                    }

                    GOTOITEMTYPE.WebUrl -> {
                        // Web links are the only kind that uses forceExternal. When it is true,
                        // the || short-circuits and LinkArea is not consulted.
                        result.gotoUrl = url

                        // Check if this is a Link that should open an
                        // external browser
                        result.isUseExternalBrowser =
                            forceExternal || LinkArea.Companion.checkUseExternalBrowser(url, null, church)

                        result.title = activity.getString(R.string.action_visit_link)
                    }

                    GOTOITEMTYPE.ExternalApp -> {
                        // The church maps the url to an external app. With a match, that app
                        // normalizes the url, the link opens externally and the title uses the
                        // app's name; without a match the result becomes NONE.
                        val app = church.getExternalAppForUrl(url)
                        if (app != null) {
                            result.gotoUrl = app.normalizeUrl(url)
                            result.isUseExternalBrowser = true
                            result.title = activity.getString(R.string.action_open_app, app.name)
                        } else {
                            result = null
                        }
                    }

                    else -> {
                        // Any other kind, None included, has nothing to build here and ends as
                        // NONE.
                        result = null
                    }
                }
            }
            if (result == null) {
                result = NONE
            }

            return result
        }
        // endregion
    }
}
