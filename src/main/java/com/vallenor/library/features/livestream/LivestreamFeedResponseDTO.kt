package com.vallenor.library.features.livestream

import com.vallenor.library.repository.moshi.ISOInstantWithMicro
import java.time.ZonedDateTime

/**
 * The church's live streams feed (churchInfoExtras feedInfos.livestreams.url), read by
 * LivestreamFeedResponseDTOJsonAdapter: "orgId" is churchId.
 */
class LivestreamFeedResponseDTO(
    val churchId: String,
    val count: Int,
    @ISOInstantWithMicro val updated: ZonedDateTime,
    val livestreams: List<LiveStreamDTO>? = emptyList()
)
