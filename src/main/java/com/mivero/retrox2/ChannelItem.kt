package com.mivero.retrox2

import com.squareup.moshi.Json

/** Un canal con hasta cuatro URLs de reproducción alternas. */
data class ChannelItem(
    @Json(name = "id") val id: Int = 0,
    @Json(name = "nombre") val nombre: String? = null,
    @Json(name = "logo") val logo: String? = null,
    @Json(name = "url") val url: String? = null,
    @Json(name = "url2") val url2: String? = null,
    @Json(name = "url3") val url3: String? = null,
    @Json(name = "url4") val url4: String? = null,
    @Json(name = "categoria") val categoria: String? = null,
    @Json(name = "orden") val orden: Int? = 0,
) {
    /** Primera URL HTTP válida, en el orden url, url2, url3, url4. */
    fun playUrl(): String? = allPlayUrls().firstOrNull()

    /** Todas las URLs HTTP, sin espacios en los extremos y sin repetidas. */
    fun allPlayUrls(): List<String> =
        listOf(url, url2, url3, url4)
            .mapNotNull { it?.trim() }
            .filter { it.startsWith("http", ignoreCase = true) }
            .distinct()
}
