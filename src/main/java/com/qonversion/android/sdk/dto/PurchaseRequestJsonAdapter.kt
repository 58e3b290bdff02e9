/*
 * Converts a PurchaseRequest to and from a JSON object with snake_case keys such as install_date,
 * q_uid and introductory_offer. fromJson reads the object once and stores each recognized value in
 * a local variable. It then builds the request through a reflected constructor that takes an extra
 * Int bit mask, so receipt can be absent and filled from its default. toJson writes all ten keys
 * in a fixed order and hands each value to a per-type adapter taken from the Moshi instance at
 * construction. A null in a required field fails in both directions.
 */
package com.qonversion.android.sdk.dto

import com.qonversion.android.sdk.dto.purchase.IntroductoryOfferDetails
import com.qonversion.android.sdk.dto.purchase.PurchaseDetails
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PurchaseRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PurchaseRequest>() {
    @Volatile
    private var constructorRef: Constructor<PurchaseRequest>? = null

    /**
     * The position of each name sets the index selectName returns, from install_date at 0 to
     * introductory_offer at 9, so the when branches in fromJson must stay in the same order.
     */
    private val options = JsonReader.Options.of("install_date", "device",
            "version", "access_token", "q_uid", "custom_uid", "receipt", "debug_mode", "purchase",
            "introductory_offer")
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "installDate")
    private val environmentAdapter = moshi.adapter<Environment>(Environment::class.java, emptySet(),
            "device")
    /**
     * One adapter serves version, access_token, receipt and debug_mode, and all four reject a JSON
     * null.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "version")
    /**
     * q_uid and custom_uid use this adapter, so a JSON null is accepted and kept as null.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
            "clientUid")
    private val purchaseDetailsAdapter = moshi.adapter<PurchaseDetails>(PurchaseDetails::class.java,
            emptySet(), "purchase")
    private val nullableIntroductoryOfferDetailsAdapter =
            moshi.adapter<IntroductoryOfferDetails?>(IntroductoryOfferDetails::class.java, emptySet(),
            "introductoryOffer")

    override fun fromJson(reader: JsonReader): PurchaseRequest {
        reader.beginObject()
        // Starting at -1 sets every bit, and each set bit makes the constructor use that
        // parameter's default. Without a receipt key mask0 stays -1; with one, case 6 turns it
        // into -65.
        var mask0 = -1
        // Every local starts as null so that, after the loop, a missing key can be told apart from
        // one that was read.
        var installDate: Long? = null
        var device: Environment? = null
        var version: String? = null
        var accessToken: String? = null
        var clientUid: String? = null
        var customUid: String? = null
        var receipt: String? = null
        var debugMode: String? = null
        var purchase: PurchaseDetails? = null
        var introductoryOffer: IntroductoryOfferDetails? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null fails at once through unexpectedNull,
                // which names both the property and the JSON key. A key that is absent is caught
                // only after the loop.
                0 -> installDate = longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("installDate", "install_date", reader)
                1 -> device = environmentAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("device", "device", reader)
                2 -> version = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("version", "version", reader)
                3 -> accessToken = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("accessToken", "access_token", reader)
                // A null q_uid and a missing q_uid both leave clientUid as null.
                4 -> clientUid = nullableStringAdapter.fromJson(reader)
                5 -> customUid = nullableStringAdapter.fromJson(reader)
                6 -> {
                    receipt = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("receipt", "receipt", reader)
                    // Clear bit 6 so the constructor uses the read receipt instead of its default.
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                // debug_mode is read as a string, not a boolean, and it is required.
                7 -> debugMode = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("debugMode", "debug_mode", reader)
                8 -> purchase = purchaseDetailsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("purchase", "purchase", reader)
                // introductory_offer may be null or absent, and either way the value stays null.
                9 -> introductoryOffer = nullableIntroductoryOfferDetailsAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Extra keys in the input are consumed and ignored instead of failing the
                    // parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The parameter types listed are the ten property types, then Int for the mask, then the
        // marker class. If the order or types of PurchaseRequest's constructor parameters change,
        // this list must change too, or getDeclaredConstructor throws NoSuchMethodException.
        val localConstructor: Constructor<PurchaseRequest> = this.constructorRef
                ?: PurchaseRequest::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                        Environment::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        PurchaseDetails::class.java, IntroductoryOfferDetails::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // Required values are checked here, after the whole object has been read, so the order of
        // keys in the input does not matter. receipt is passed even when it is null because its
        // set mask bit makes the constructor ignore it. The final null fills the marker parameter.
        return localConstructor.newInstance(
                installDate ?: throw Util.missingProperty("installDate",
                        "install_date", reader),
                device ?: throw Util.missingProperty("device", "device", reader),
                version ?: throw Util.missingProperty("version", "version", reader),
                accessToken ?: throw Util.missingProperty("accessToken",
                        "access_token", reader),
                clientUid,
                customUid,
                receipt,
                debugMode ?: throw Util.missingProperty("debugMode", "debug_mode",
                        reader),
                purchase ?: throw Util.missingProperty("purchase", "purchase", reader),
                introductoryOffer,
                mask0,
                null
        )
    }

    /**
     * A null value is rejected rather than written as JSON null; callers who need null output wrap
     * the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: PurchaseRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("install_date")
        longAdapter.toJson(writer, value.installDate)
        writer.name("device")
        environmentAdapter.toJson(writer, value.device)
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.name("access_token")
        stringAdapter.toJson(writer, value.accessToken)
        // Nullable fields are written as JSON null only if the writer serializes nulls; otherwise
        // the key is left out.
        writer.name("q_uid")
        nullableStringAdapter.toJson(writer, value.clientUid)
        writer.name("custom_uid")
        nullableStringAdapter.toJson(writer, value.customUid)
        writer.name("receipt")
        stringAdapter.toJson(writer, value.receipt)
        writer.name("debug_mode")
        stringAdapter.toJson(writer, value.debugMode)
        writer.name("purchase")
        purchaseDetailsAdapter.toJson(writer, value.purchase)
        writer.name("introductory_offer")
        nullableIntroductoryOfferDetailsAdapter.toJson(writer, value.introductoryOffer)
        writer.endObject()
    }

    /**
     * This label is what appears when the adapter is printed.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(PurchaseRequest)"
    }
}
