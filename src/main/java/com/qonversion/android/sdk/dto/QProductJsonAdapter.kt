/*
 * Reads and writes a QProduct as a JSON object with the keys id, store_id, type and duration.
 * fromJson collects the four values in one pass and skips unknown keys. It then calls the QProduct
 * constructor directly with named arguments, so no reflection is used. id and type are required
 * and must not be null, while store_id and duration may be null or missing. toJson writes the same
 * four keys in a fixed order using adapters built from Moshi at construction.
 */
package com.qonversion.android.sdk.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class QProductJsonAdapter(moshi: Moshi) : JsonAdapter<QProduct>() {
    /**
     * The index order, id at 0 through duration at 3, must match the when branches in fromJson.
     */
    private val options = JsonReader.Options.of("id", "store_id", "type", "duration")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(),
            "qonversionID")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
            "storeID")
    private val qProductTypeAdapter = moshi.adapter<QProductType>(QProductType::class.java,
            emptySet(), "type")
    private val nullableQProductDurationAdapter =
            moshi.adapter<QProductDuration?>(QProductDuration::class.java, emptySet(),
            "duration")

    override fun fromJson(reader: JsonReader): QProduct {
        reader.beginObject()
        var qonversionID: String? = null
        var storeID: String? = null
        var type: QProductType? = null
        var duration: QProductDuration? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null id fails here, while a missing id fails only after the loop.
                0 -> qonversionID = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("qonversionID", "id", reader)
                1 -> storeID = nullableStringAdapter.fromJson(reader)
                // type is decoded by the adapter Moshi supplies for QProductType, and a null value
                // throws.
                2 -> type = qProductTypeAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("type", "type", reader)
                // A JSON null duration leaves it null, just as a missing key does.
                3 -> duration = nullableQProductDurationAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Named arguments tie each value to its parameter, so reordering QProduct's constructor
        // does not break this call. A missing id or type throws the JsonDataException built by
        // missingProperty.
        return QProduct(
                qonversionID = qonversionID ?: throw Util.missingProperty("qonversionID", "id",
                        reader),
                storeID = storeID,
                type = type ?: throw Util.missingProperty("type", "type", reader),
                duration = duration
        )
    }

    /**
     * Null input throws instead of producing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: QProduct?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // id and type are always written, and store_id and duration follow the writer's
        // null-serialization setting.
        stringAdapter.toJson(writer, value.qonversionID)
        writer.name("store_id")
        nullableStringAdapter.toJson(writer, value.storeID)
        writer.name("type")
        qProductTypeAdapter.toJson(writer, value.type)
        writer.name("duration")
        nullableQProductDurationAdapter.toJson(writer, value.duration)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(QProduct)"
    }
}
