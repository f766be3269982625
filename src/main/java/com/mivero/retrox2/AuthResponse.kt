/*
 * Holds a JSON reply that Moshi maps by the key named in each @Json annotation, so the Kotlin
 * property names may differ from the wire keys.
 */
package com.mivero.retrox2

import com.squareup.moshi.Json

/**
 * Every field but status is nullable and defaults to null, so a missing value stays distinct from
 * zero or false. status falls back to "error" when no value is supplied.
 */
data class AuthResponse(
    @Json(name = "status") val status: String = "error",
    @Json(name = "token") val token: String? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    @Json(name = "cliente") val cliente: String? = null,
    @Json(name = "codigo") val codigo: String? = null,
    @Json(name = "plan") val plan: String? = null,
    @Json(name = "fecha_inicio") val fechaInicio: String? = null,
    @Json(name = "fecha_vencimiento") val fechaVencimiento: String? = null,
    @Json(name = "plan_moneda") val planMoneda: String? = null,
    @Json(name = "timezone") val timezone: String? = null,
    @Json(name = "activo") val activo: Boolean? = null,
    @Json(name = "expired") val expired: Boolean? = null,
    @Json(name = "max_dispositivos") val maxDispositivos: Int? = null,
    @Json(name = "dispositivos_extra") val dispositivosExtra: Int? = null,
    @Json(name = "device_limit") val deviceLimit: Boolean? = null,
)
