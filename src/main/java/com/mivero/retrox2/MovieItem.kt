/*
 * Holds one movie's JSON fields under Moshi's names, and every property has a default for absent
 * keys.
 */
package com.mivero.retrox2

import com.squareup.moshi.Json

data class MovieItem(
    @Json(name = "id")                val id: Int = 0,
    @Json(name = "nombre")            val nombre: String? = null,
    @Json(name = "img")               val img: String? = null,
    @Json(name = "categoria")         val categoria: String? = null,
    @Json(name = "descripcion")       val descripcion: String? = null,
    @Json(name = "url_stream2")       val urlStream2: String? = null,
    @Json(name = "url_stream3")       val urlStream3: String? = null,
    @Json(name = "url_stream4")       val urlStream4: String? = null,
    @Json(name = "url_stream5")       val urlStream5: String? = null
) {
    /** Devuelve el primer stream_url válido (stream2 → stream5) */
    fun playUrl(): String? =
        listOf(urlStream2, urlStream3, urlStream4, urlStream5)
            .mapNotNull { it?.trim() }
            .firstOrNull { it.startsWith("http", ignoreCase = true) }
}
