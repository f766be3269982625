package com.mivero.retrox2

import com.squareup.moshi.Json

// Respuesta estándar de listas de películas
data class MoviesResponse(
    @Json(name = "status") val status: String = "error",
    @Json(name = "total") val total: Int? = null,
    @Json(name = "peliculas") val peliculas: List<MovieItem> = emptyList(),
    @Json(name = "message") val message: String? = null,
    @Json(name = "expired") val expired: Boolean? = null,
    @Json(name = "fecha_vencimiento") val fechaVencimiento: String? = null
)
