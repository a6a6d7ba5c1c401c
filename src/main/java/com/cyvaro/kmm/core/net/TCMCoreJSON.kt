package com.cyvaro.kmm.core.net

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

/** Reads a server body (e.g. TCMCoreAPIResponse.data) with the given serializer; fields it doesn't know are skipped. */
fun <T> fromJSON(serializer: DeserializationStrategy<T>, text: String): T = json.decodeFromString(serializer, text)

/** Writes a request body with the given serializer. */
fun <T> toJSON(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)
