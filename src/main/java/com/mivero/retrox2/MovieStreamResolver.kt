package com.mivero.retrox2

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Busca el stream de una página embebida sin WebView: descarga el HTML con el Referer dado y
 * devuelve el primer enlace http(s) .m3u8/.mp4 (el mismo patrón que SNIFF_JS), o null.
 */
object MovieStreamResolver {

    data class Resolved(val streamUrl: String)

    private val LINK = Regex("""https?://[^"'\s<>]+\.(m3u8|mp4)[^"'\s<>]*""", RegexOption.IGNORE_CASE)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun resolve(url: String, referer: String): Resolved? {
        val request = Request.Builder().url(url).header("Referer", referer).build()
        val html = client.newCall(request).execute().use { it.body?.string() } ?: return null
        return LINK.find(html)?.value?.let { Resolved(it) }
    }
}
