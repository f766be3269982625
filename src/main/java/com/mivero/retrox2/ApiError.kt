/*
 * Moshi model of an error body with optional status and message.
 */
package com.mivero.retrox2

import com.squareup.moshi.Json

data class ApiError(
    @Json(name = "status") val status: String? = null,
    @Json(name = "message") val message: String? = null
)
