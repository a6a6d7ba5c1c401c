/*
 * Converts LivestreamFeedResponseDTO to and from JSON with Moshi, mapping the JSON key orgId to
 * the churchId property. fromJson matches keys to options by index and reads each value with an
 * adapter for its type. It records in mask0 whether livestreams appeared, then builds the object
 * through either the plain constructor or Kotlin's default-arguments constructor, whose reflective
 * lookup is cached in constructorRef. toJson writes the same four keys.
 */
package com.vallenor.library.features.livestream

import com.vallenor.library.repository.moshi.ISOInstantWithMicro
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.ZonedDateTime

class LivestreamFeedResponseDTOJsonAdapter(
    moshi: Moshi,
): JsonAdapter<LivestreamFeedResponseDTO>() {
    /**
     * Volatile so that a constructor looked up on one thread is visible to others. A race between
     * threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LivestreamFeedResponseDTO>? = null

    /**
     * Order matters: selectName returns these positions, 0 to 3, and the when branches in fromJson
     * depend on them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "orgId",
        "count",
        "updated",
        "livestreams"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "churchId"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
        "count"
    )

    /**
     * The ISOInstantWithMicro qualifier makes Moshi use the adapter registered for that
     * annotation, not a plain ZonedDateTime adapter.
     */
    private val zonedDateTimeAtISOInstantWithMicroAdapter: JsonAdapter<ZonedDateTime> =
        moshi.adapter(
            ZonedDateTime::class.java,
            setOf(
                ISOInstantWithMicro()
            ),
            "updated"
        )

    /**
     * This field is nullable, so a JSON null is accepted here, unlike the other three fields.
     */
    private val nullableListOfLiveStreamDTOAdapter: JsonAdapter<List<LiveStreamDTO>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                LiveStreamDTO::class.java
            ),
            emptySet(),
            "livestreams"
        )

    override fun fromJson(reader: JsonReader): LivestreamFeedResponseDTO {
        var churchId: String? = null
        var count: Int? = null
        var updated: ZonedDateTime? = null
        var livestreams: List<LiveStreamDTO>? = null
        // bit 3 cleared once "livestreams" was present
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                // A JSON null for a required field fails at once, and the error names both the
                // property and its JSON key.
                0 -> churchId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "churchId",
                    "orgId",
                    reader
                )

                1 -> count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "count",
                    "count",
                    reader
                )

                2 -> updated = zonedDateTimeAtISOInstantWithMicroAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "updated",
                        "updated",
                        reader
                    )

                3 -> {
                    livestreams = nullableListOfLiveStreamDTOAdapter.fromJson(reader)
                    // Clearing bit 3 (value 8) turns -1 into -9, which equals 0xfffffff7. This
                    // also happens when the value was JSON null, so an explicit null replaces the
                    // default.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only bit 3 is ever cleared, so the mask equals 0xfffffff7 exactly when livestreams was
        // read. In either branch, a required field missing from the JSON throws missingProperty.
        if (mask0 == 0xfffffff7.toInt()) {
            return LivestreamFeedResponseDTO(
                churchId = churchId ?: throw Util.missingProperty("churchId", "orgId", reader),
                count = count ?: throw Util.missingProperty("count", "count", reader),
                updated = updated ?: throw Util.missingProperty("updated", "updated", reader),
                livestreams = livestreams
            )
        } else {
            // "livestreams" missing: use the default-arguments constructor so its default applies
            val localConstructor: Constructor<LivestreamFeedResponseDTO> = this.constructorRef
                ?: LivestreamFeedResponseDTO::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    ZonedDateTime::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // mask0 is still -1 here, and its set bit for livestreams makes the constructor apply
            // the default. The final null fills the DefaultConstructorMarker parameter.
            return localConstructor.newInstance(
                churchId ?: throw Util.missingProperty("churchId", "orgId", reader),
                count ?: throw Util.missingProperty("count", "count", reader),
                updated ?: throw Util.missingProperty("updated", "updated", reader),
                livestreams,
                mask0,
                null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: LivestreamFeedResponseDTO?
    ) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        // Keys are written in a fixed order, with churchId under orgId to match what fromJson
        // reads.
        writer.beginObject()
        writer.name("orgId")
        stringAdapter.toJson(writer, value_.churchId)
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.name("updated")
        zonedDateTimeAtISOInstantWithMicroAdapter.toJson(writer, value_.updated)
        writer.name("livestreams")
        nullableListOfLiveStreamDTOAdapter.toJson(writer, value_.livestreams)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(LivestreamFeedResponseDTO)"
    }
}
