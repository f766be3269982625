package com.mivero.retrox2

import com.squareup.moshi.Json

// Respuesta de channels.php
data class ChannelsResponse(
    @Json(name = "status") val status: String = "error",
    @Json(name = "canales") val canales: List<ChannelItem> = emptyList(),
    @Json(name = "message") val message: String? = null,
    @Json(name = "expired") val expired: Boolean? = null
)
