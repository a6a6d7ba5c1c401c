package com.vallenor.library.area

import com.vallenor.library.features.livestream.LiveStreamChatFragment
import com.vallenor.library.model.Church
import com.vallenor.library.util.StringUtils
import com.vallenor.library.util.XMLUtils

import org.w3c.dom.Element

/**
 * A live stream of the church. Its element names the stream with `directId`, the id of one of
 * the streams of the church's live streams feed (Church.getLiveStream(directId)). Its screen
 * (LiveStreamChatFragment) plays the stream and shows its chat.
 */
class LiveStreamVideoArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<LiveStreamChatFragment> {

    var directId: String? = null
        private set

    override fun initFromXML(e: Element) {
        super.initFromXML(e)

        val directId = XMLUtils.getFromXML(e.getAttribute("directId"))
        if (StringUtils.isNotBlank(directId)) {
            this.directId = directId.trim()
        }
    }

    override fun getFragment(): LiveStreamChatFragment = LiveStreamChatFragment.newInstance(arguments)

    companion object {
        const val AREA_TYPE = "livestream"
    }
}
