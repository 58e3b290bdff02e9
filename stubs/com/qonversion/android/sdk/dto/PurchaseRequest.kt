// Stand-in for the Qonversion billing SDK's purchase request: the fields that
// PurchaseRequestJsonAdapter reads and writes; Moshi picks that adapter through @JsonClass.
package com.qonversion.android.sdk.dto

import com.qonversion.android.sdk.dto.purchase.IntroductoryOfferDetails
import com.qonversion.android.sdk.dto.purchase.PurchaseDetails
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PurchaseRequest(
    val installDate: Long,
    val device: Environment,
    val version: String,
    val accessToken: String,
    val clientUid: String?,
    val customUid: String?,
    val receipt: String = "",
    val debugMode: String,
    val purchase: PurchaseDetails,
    val introductoryOffer: IntroductoryOfferDetails?
)
