/*
 * Converts PropertiesRequest to and from JSON with Moshi, handing each field to a per-type adapter
 * fetched once at construction. Reading matches keys against a fixed option table and skips
 * unknown keys. It rejects a null or absent access_token or properties, while q_uid stays
 * optional. Writing emits all three keys in a fixed order.
 */
package com.qonversion.android.sdk.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused", "DEPRECATION")
internal class PropertiesRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PropertiesRequest>() {
    /**
     * selectName returns a key's index in this list, so this order must match the branches 0, 1
     * and 2 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "q_uid", "properties")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "accessToken")
    /**
     * Typed nullable so that a null read for q_uid is stored rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "clientUid")
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(
            Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java),
    emptySet(), "properties")

    override fun fromJson(reader: JsonReader): PropertiesRequest {
        var accessToken: String? = null
        var clientUid: String? = null
        var properties: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    accessToken = stringAdapter.fromJson(reader)
                    if (accessToken == null) {
                        // A present key with a JSON null value fails here, while an absent key
                        // fails later when the object is built.
                        throw Util.unexpectedNull("accessToken", "access_token", reader)
                    }
                }
                1 -> clientUid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    properties = mapOfStringStringAdapter.fromJson(reader)
                    if (properties == null) {
                        throw Util.unexpectedNull("properties", "properties", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Locals start null so that missing keys are caught here; for example, {"q_uid":"x"}
        // throws missingProperty for accessToken first.
        return PropertiesRequest(
                accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
                clientUid = clientUid,
                properties = properties ?: throw Util.missingProperty("properties", "properties", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PropertiesRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        stringAdapter.toJson(writer, value.accessToken)
        writer.name("q_uid")
        // q_uid is written even when null; whether it appears as null depends on the writer's
        // serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.clientUid)
        writer.name("properties")
        mapOfStringStringAdapter.toJson(writer, value.properties)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(${"PropertiesRequest"})"
}
