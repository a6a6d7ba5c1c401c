package com.vallenor.library.repository.moshi

import com.squareup.moshi.JsonQualifier

/**
 * Marks a ZonedDateTime read and written as an ISO-8601 instant with up to microseconds
 * (InstantWithMicroAdapter), e.g. the "updated" of the live streams feed.
 */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class ISOInstantWithMicro
