/*
 * Wraps the activation, channel, movie and device endpoints, turning each HTTP response into a
 * Kotlin Result that carries a user-facing message. Only activateCode writes a session, through
 * SessionManager. ensureValidToken reuses the stored token until it expires, and otherwise reruns
 * activateCode with the saved code. loadChannels and loadMovies go through ensureValidToken, retry
 * once after a 401, and clear the premium session when the server reports expiry. Non-2xx bodies
 * are parsed with the same Moshi instance as success bodies, so their status and message fields
 * are still read.
 */
package com.mivero.retrox2

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RetroxRepository(private val context: Context) {

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * The getter calls ApiClient.get on every access rather than keeping one client in a field.
     */
    private val api get() = ApiClient.get(context)

    /**
     * Returns the nonblank message of an ApiError parse, otherwise the first 220 characters of the
     * raw text. Null or blank input gives the generic server text.
     */
    private fun parseError(raw: String?): String {
        if (raw.isNullOrBlank()) return "Error del servidor"
        return try {
            moshi.adapter(ApiError::class.java).fromJson(raw)?.message?.takeIf { it.isNotBlank() }
                ?: raw.take(220)
        } catch (_: Exception) {
            raw.take(220)
        }
    }

    suspend fun activateCode(code: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            // Keeps only digits after trimming, so " 12-34 56 " becomes "123456" and passes, while
            // "12345" fails the length check below.
            val clean = code.trim().filter { it.isDigit() }
            if (clean.length != 6) return@withContext Result.failure(Exception("El código debe tener 6 dígitos"))

            val res = api.auth(
                AuthRequest(
                    code = clean,
                    deviceId = DeviceHelper.deviceId(context),
                    deviceModel = DeviceHelper.deviceModel()
                )
            )
            // OkHttp's string() consumes the body, so it is read once here and reused for both the
            // fallback parse and parseError.
            val errRaw = res.errorBody()?.string()
            // body() is null on non-2xx responses, so the error JSON is parsed as AuthResponse to
            // recover status, expiry and message. A malformed body yields null instead of
            // throwing.
            val body = res.body()
                ?: errRaw.takeIf { !it.isNullOrBlank() }
                    ?.let { try { moshi.adapter(AuthResponse::class.java).fromJson(it) } catch (_: Exception) { null } }

            if (res.isSuccessful && body != null && body.status == "success" && !body.token.isNullOrBlank()) {
                // expiresIn is in seconds, defaults to 86400 and is floored at 3600. For example,
                // 600 becomes 3600, so the expiry is set 3,600,000 ms ahead.
                val ttl = (body.expiresIn ?: 86_400).coerceAtLeast(3600).toLong()
                val sessionEnd = SessionManager.nowMillis(context) + ttl * 1000L
                SessionManager.savePremium(
                    ctx = context,
                    token = body.token!!,
                    tokenExpiryMs = sessionEnd,
                    code = clean,
                    expiresAt = body.fechaVencimiento,
                    clientName = body.cliente,
                    plan = body.plan,
                    timezone = body.timezone
                )
                return@withContext Result.success(body)
            }

            // A non-null body is implied by either condition being true, which lets the next line
            // read body.message directly.
            if (body?.status == "expired" || body?.expired == true) {
                return@withContext Result.failure(Exception(body.message ?: "Servicio vencido"))
            }

            val msg = body?.message
                ?: parseError(errRaw).ifBlank {
                    when (res.code()) {
                        401 -> "Código inválido"
                        403 -> "Este código ya está en uso en otro dispositivo. Contratá un dispositivo extra."
                        else -> "Error HTTP ${res.code()}"
                    }
                }
            Result.failure(Exception(msg))
        } catch (e: Exception) {
            // Network and parsing exceptions are folded into a failure rather than propagated to
            // the caller.
            Result.failure(Exception(e.message ?: "Error de red"))
        }
    }

    /** Devuelve token válido; si venció, reactiva con el código guardado. */
    suspend fun ensureValidToken(): Result<String> = withContext(Dispatchers.IO) {
        if (!SessionManager.isPremium(context)) {
            return@withContext Result.failure(Exception("Sin sesión activa"))
        }
        val existing = SessionManager.token(context)
        if (!existing.isNullOrBlank() && !SessionManager.isTokenExpired(context)) {
            return@withContext Result.success(existing)
        }
        val code = SessionManager.activationCode(context)
            ?: return@withContext Result.failure(Exception("Sesión incompleta"))
        // On success, activateCode overwrites the stored session. The new token is therefore read
        // back from SessionManager rather than from the response body.
        val refresh = activateCode(code)
        val newToken = SessionManager.token(context)
        if (refresh.isSuccess && !newToken.isNullOrBlank()) {
            return@withContext Result.success(newToken)
        }
        Result.failure(refresh.exceptionOrNull() ?: Exception("No se pudo renovar la sesión"))
    }

    suspend fun loadChannels(): Result<List<ChannelItem>> = withContext(Dispatchers.IO) {
        try {
            if (!SessionManager.isPremium(context)) {
                return@withContext Result.failure(Exception("Activá tu código para ver los canales"))
            }
            val token = ensureValidToken().getOrElse { return@withContext Result.failure(it) }
            var res = api.channels("Bearer $token")

            // A 401 triggers exactly one reactivation and retry. The activateCode result is not
            // inspected; whatever token SessionManager then holds is used for the second request.
            if (res.code() == 401) {
                val code = SessionManager.activationCode(context)
                if (!code.isNullOrBlank()) {
                    activateCode(code)
                    val fresh = SessionManager.token(context)
                        ?: return@withContext Result.failure(Exception("Sesión expirada"))
                    res = api.channels("Bearer $fresh")
                }
            }

            val errRaw = res.errorBody()?.string()
            val body = res.body()
                ?: errRaw.takeIf { !it.isNullOrBlank() }
                    ?.let { try { moshi.adapter(ChannelsResponse::class.java).fromJson(it) } catch (_: Exception) { null } }

            if (res.isSuccessful && body != null && body.status == "success") {
                return@withContext Result.success(body.canales)
            }
            // Clearing the premium flag makes later loads fail at the isPremium check without
            // reaching the network.
            if (body?.status == "expired" || body?.expired == true) {
                SessionManager.clearPremium(context)
                return@withContext Result.failure(Exception(body.message ?: "Plan vencido"))
            }
            // This branch is still reachable after the retry, and also when no activation code is
            // stored.
            if (res.code() == 401) {
                return@withContext Result.failure(Exception(body?.message ?: "Sesión inválida. Volvé a activar el código."))
            }
            Result.failure(Exception(body?.message ?: "Error HTTP ${res.code()}"))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Error de red"))
        }
    }

    /**
     * Follows the same sequence as loadChannels: session check, token, single 401 retry, body
     * fallback parse, expiry handling. It uses the movies endpoint and MoviesResponse.
     */
    suspend fun loadMovies(): Result<List<MovieItem>> = withContext(Dispatchers.IO) {
        try {
            if (!SessionManager.isPremium(context)) {
                return@withContext Result.failure(Exception("Activá tu código para ver películas"))
            }
            val token = ensureValidToken().getOrElse { return@withContext Result.failure(it) }
            var res = api.movies("Bearer $token")
            if (res.code() == 401) {
                val code = SessionManager.activationCode(context)
                if (!code.isNullOrBlank()) {
                    activateCode(code)
                    val fresh = SessionManager.token(context)
                        ?: return@withContext Result.failure(Exception("Sesión expirada"))
                    res = api.movies("Bearer $fresh")
                }
            }
            val errRaw = res.errorBody()?.string()
            val body = res.body()
                ?: errRaw.takeIf { !it.isNullOrBlank() }
                    ?.let { try { moshi.adapter(MoviesResponse::class.java).fromJson(it) } catch (_: Exception) { null } }
            if (res.isSuccessful && body != null && body.status == "success") {
                return@withContext Result.success(body.peliculas)
            }
            if (body?.status == "expired" || body?.expired == true) {
                SessionManager.clearPremium(context)
                return@withContext Result.failure(Exception(body.message ?: "Plan vencido"))
            }
            if (res.code() == 401) {
                return@withContext Result.failure(Exception(body?.message ?: "Sesión inválida"))
            }
            Result.failure(Exception(body?.message ?: "Error HTTP ${res.code()}"))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Error de red"))
        }
    }

    /**
     * Sends no token and checks no session. A non-2xx body is not parsed as DevicesResponse; it
     * only reaches parseError for a message.
     */
    suspend fun listDevices(): Result<DevicesResponse> = withContext(Dispatchers.IO) {
        try {
            val res = api.devices()
            val errRaw = res.errorBody()?.string()
            val body = res.body()
            when {
                res.isSuccessful && body != null && body.status == "success" -> Result.success(body)
                // A 2xx response whose status is not "success" still counts as a failure, using
                // the server's message when present.
                res.isSuccessful && body != null -> Result.failure(Exception(body.message ?: "No se pudieron cargar los dispositivos"))
                else -> Result.failure(Exception(parseError(errRaw)))
            }
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Sin conexión"))
        }
    }

}
