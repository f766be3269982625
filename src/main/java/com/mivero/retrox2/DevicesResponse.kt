package com.mivero.retrox2

import com.squareup.moshi.Json

// Respuesta de devices.php: dispositivos ligados a la cuenta
data class DevicesResponse(
    @Json(name = "status") val status: String = "error",
    @Json(name = "message") val message: String? = null,
    @Json(name = "max_dispositivos") val maxDispositivos: Int? = null,
    @Json(name = "en_uso") val enUso: Int? = null,
    @Json(name = "dispositivos") val dispositivos: List<DeviceItem> = emptyList()
)

data class DeviceItem(
    @Json(name = "device_id") val deviceId: String? = null,
    @Json(name = "device_model") val deviceModel: String? = null,
    @Json(name = "last_seen") val lastSeen: String? = null
) {
    /** El modelo, o el id si no hay modelo. */
    fun displayName(): String = deviceModel?.takeIf { it.isNotBlank() } ?: deviceId.orEmpty()
}
