package com.vallenor.library.model

/**
 * A live stream of the church (its live streams feed): where it plays, and the feed that tells
 * its current broadcast when it has one.
 */
class LiveStream(val id: String, val title: String, val url: String, val feedURL: String?)
