/*
 * Builds one Retrofit RetroxApi for the process and caches it. get uses double-checked locking and
 * builds with the application context. Each request passes an interceptor that adds fixed headers
 * and a bearer token from SessionManager when one exists. The interceptor then reads the response
 * Date header and passes it to SessionManager.syncServerTime. Calls use 25-second connect and read
 * timeouts and Moshi with Kotlin reflection.
 */
package com.mivero.retrox2

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {
    private const val BASE_URL = "https://backend.example/admin/api/client_phone/"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * Volatile so a fully built instance set inside the lock is seen by threads on the unlocked
     * fast path.
     */
    @Volatile private var api: RetroxApi? = null

    fun get(context: Context): RetroxApi {
        return api ?: synchronized(this) {
            // The second null check inside the lock stops two racing threads from both building.
            api ?: buildApi(context.applicationContext).also { api = it }
        }
    }

    private fun buildApi(context: Context): RetroxApi {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

        val headers = Interceptor { chain ->
            val token = SessionManager.token(context)
            // The token is read on every request, so a change made through SessionManager applies
            // without rebuilding the client.
            val req = chain.request().newBuilder()
                .header("X-Api-Key", API_KEY)
                .header("Accept", "application/json")
                .header("User-Agent", "RetroxPlus/1.0")
            if (!token.isNullOrBlank()) req.header("Authorization", "Bearer $token")
            val resp = chain.proceed(req.build())
            // Keep the local clock in step with the server's Date header
            try {
                val serverMs = parseHttpDate(resp.header("Date"))
                // parseHttpDate gives 0 for a missing or bad Date, so only a real time is synced;
                // any sync error is swallowed and the response still returns.
                if (serverMs > 0) SessionManager.syncServerTime(context, serverMs)
            } catch (_: Exception) { }
            resp
        }

        // The header interceptor is added before logging, so logging sees the added headers.
        val client = OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .addInterceptor(headers)
            .addInterceptor(logging)
            .build()

        return Retrofit.Builder()
            // The retrox.api.base system property points the app at another backend (the stand-in
            // in stubs/ on this machine); without it BASE_URL is used.
            .baseUrl(System.getProperty("retrox.api.base") ?: BASE_URL)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(RetroxApi::class.java)
    }

    /**
     * Returns epoch millis or 0; Locale.US keeps day and month names English on any device, and a
     * fresh formatter is used each call.
     */
    private fun parseHttpDate(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return try {
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("GMT")
            fmt.parse(raw.trim())?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }
}
