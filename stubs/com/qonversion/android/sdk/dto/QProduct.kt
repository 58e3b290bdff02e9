// Stand-in for the Qonversion billing SDK's product: the fields that QProductJsonAdapter reads and
// writes; Moshi picks that adapter through @JsonClass.
package com.qonversion.android.sdk.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QProduct(
    val qonversionID: String,
    val storeID: String?,
    val type: QProductType,
    val duration: QProductDuration?
)
