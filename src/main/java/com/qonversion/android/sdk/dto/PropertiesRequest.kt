/*
 * Moshi-serialized body holding a required access_token and properties map plus an optional,
 * nullable q_uid.
 */
package com.qonversion.android.sdk.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PropertiesRequest(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "q_uid") val clientUid: String?,
    @Json(name = "properties") val properties: Map<String, String>
)
