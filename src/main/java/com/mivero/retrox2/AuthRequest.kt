/*
 * Moshi request body holding a code, a device id and an optional device model.
 */
package com.mivero.retrox2

import com.squareup.moshi.Json

data class AuthRequest(
    @Json(name = "code") val code: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_model") val deviceModel: String? = null
)
