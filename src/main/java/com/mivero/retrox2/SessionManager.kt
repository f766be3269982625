/*
 * Keeps the premium session in private SharedPreferences and checks expiry against a clock tied to
 * the server's time. syncServerTime stores a server timestamp together with elapsedRealtime, and
 * nowMillis advances that timestamp by the time elapsed since, using the device clock until a sync
 * exists. savePremium and updateToken set the token expiry from this clock and cap it at the
 * service expiry from parseServiceExpiryMs. clearPremium erases everything except the sync pair.
 */
package com.mivero.retrox2

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object SessionManager {

    private const val PREFS = "retrox_mobile_session_v2"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_TOKEN_EXPIRY = "token_expiry_ms"
    private const val KEY_CODE = "activation_code"
    private const val KEY_EXPIRES_AT = "service_expires_at"
    private const val KEY_CLIENT_NAME = "client_name"
    private const val KEY_PLAN = "plan_name"
    private const val KEY_PREMIUM = "is_premium"
    private const val KEY_DEVICE_BOUND = "device_bound"
    private const val KEY_TIMEZONE = "plan_timezone"
    private const val KEY_SERVER_AT_SYNC = "server_time_at_sync"
    private const val KEY_ELAPSED_AT_SYNC = "elapsed_at_sync"
    private const val KEY_SERVICE_EXPIRY_MS = "service_expiry_ms"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Hora actual sincronizada con el servidor (no depende del reloj manipulado). */
    fun nowMillis(ctx: Context): Long {
        // Example: synced at server time 1,000,000 ms with elapsed time 5,000; when
        // elapsedRealtime reads 65,000, the result is 1,060,000, whatever the wall clock says.
        val p = prefs(ctx)
        val serverAt = p.getLong(KEY_SERVER_AT_SYNC, 0L)
        val elapsedAt = p.getLong(KEY_ELAPSED_AT_SYNC, 0L)
        if (serverAt > 0L && elapsedAt > 0L) {
            val elapsedNow = android.os.SystemClock.elapsedRealtime()
            return serverAt + (elapsedNow - elapsedAt)
        }
        return System.currentTimeMillis()
    }

    fun syncServerTime(ctx: Context, serverEpochMs: Long) {
        // Non-positive server times are ignored, and any earlier sync stays in place.
        if (serverEpochMs <= 0L) return
        prefs(ctx).edit()
            .putLong(KEY_SERVER_AT_SYNC, serverEpochMs)
            .putLong(KEY_ELAPSED_AT_SYNC, android.os.SystemClock.elapsedRealtime())
            .apply()
    }

    fun hasServerTimeSync(ctx: Context): Boolean =
        prefs(ctx).getLong(KEY_SERVER_AT_SYNC, 0L) > 0L

    fun isServiceExpired(ctx: Context): Boolean {
        val expiryMs = prefs(ctx).getLong(KEY_SERVICE_EXPIRY_MS, 0L)
        // A stored 0 means no date was saved or none parsed, and it counts as not expired.
        if (expiryMs <= 0L) {
            return false
        }
        return nowMillis(ctx) > expiryMs
    }

    fun hasStoredSession(ctx: Context): Boolean {
        val p = prefs(ctx)
        // This is true while any trace of a session remains, even an expired one, so
        // SplashActivity can tell expired users apart from users who never activated.
        return p.getBoolean(KEY_PREMIUM, false) ||
            !p.getString(KEY_CODE, null).isNullOrBlank() ||
            !p.getString(KEY_TOKEN, null).isNullOrBlank()
    }

    fun isPremium(ctx: Context): Boolean {
        val p = prefs(ctx)
        // It needs the premium flag plus a non-blank code or token, and a passed service expiry
        // still turns it off.
        val code = p.getBoolean(KEY_PREMIUM, false) &&
            (!p.getString(KEY_CODE, null).isNullOrBlank() ||
                !p.getString(KEY_TOKEN, null).isNullOrBlank())
        if (!code) {
            return false
        }
        if (isServiceExpired(ctx)) {
            return false
        }
        return true
    }

    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun isTokenExpired(ctx: Context): Boolean {
        val exp = prefs(ctx).getLong(KEY_TOKEN_EXPIRY, 0L)
        // An expiry of 0, meaning none was saved, counts as not expired.
        return exp > 0L && nowMillis(ctx) > exp
    }

    fun activationCode(ctx: Context): String? = prefs(ctx).getString(KEY_CODE, null)

    fun serviceExpiresAt(ctx: Context): String? = prefs(ctx).getString(KEY_EXPIRES_AT, null)

    fun clientName(ctx: Context): String? = prefs(ctx).getString(KEY_CLIENT_NAME, null)

    fun planName(ctx: Context): String? = prefs(ctx).getString(KEY_PLAN, null)

    fun savePremium(
        ctx: Context,
        token: String,
        tokenExpiryMs: Long,
        code: String,
        expiresAt: String? = null,
        clientName: String? = null,
        plan: String? = null,
        timezone: String? = null
    ) {
        // A non-blank timezone is stored. A null one falls back to the stored value, while a blank
        // one is passed on and the parser skips it.
        if (!timezone.isNullOrBlank()) {
            prefs(ctx).edit().putString(KEY_TIMEZONE, timezone).apply()
        }
        val tz = timezone ?: prefs(ctx).getString(KEY_TIMEZONE, null)
        val serviceMs = parseServiceExpiryMs(expiresAt, tz)
        val now = nowMillis(ctx)
        // Example: a token expiring at now + 2 days is raised to now + 7 days, but if the service
        // ends at now + 3 days, the token gets now + 3 days.
        val minToken = now + 7L * 24L * 60L * 60L * 1000L
        val cappedExpiry = if (serviceMs > 0L) {
            minOf(tokenExpiryMs.coerceAtLeast(minToken), serviceMs)
        } else {
            tokenExpiryMs.coerceAtLeast(minToken)
        }
        prefs(ctx).edit()
            .putBoolean(KEY_PREMIUM, true)
            .putString(KEY_TOKEN, token)
            .putLong(KEY_TOKEN_EXPIRY, cappedExpiry)
            .putString(KEY_CODE, code)
            .putString(KEY_EXPIRES_AT, expiresAt)
            .putLong(KEY_SERVICE_EXPIRY_MS, serviceMs)
            .putString(KEY_CLIENT_NAME, clientName)
            .putString(KEY_PLAN, plan)
            .putString(KEY_DEVICE_BOUND, DeviceHelper.deviceId(ctx))
            .apply()
    }

    fun updateToken(ctx: Context, token: String, expiresInSec: Int?) {
        // A missing expiresInSec means 86400 s, and values below 3600 are raised, so 600 gives now
        // + 3,600,000 ms, still capped at the service expiry.
        val ttl = (expiresInSec ?: 86400).coerceAtLeast(3600)
        val now = nowMillis(ctx)
        var expMs = now + ttl * 1000L
        val serviceMs = prefs(ctx).getLong(KEY_SERVICE_EXPIRY_MS, 0L)
        if (serviceMs > 0L) {
            expMs = minOf(expMs, serviceMs)
        }
        prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_TOKEN_EXPIRY, expMs)
            .apply()
    }

    /** Borra la sesión pero conserva la sincronización de hora del servidor. */
    fun clearPremium(ctx: Context) {
        val serverAt = prefs(ctx).getLong(KEY_SERVER_AT_SYNC, 0L)
        val elapsedAt = prefs(ctx).getLong(KEY_ELAPSED_AT_SYNC, 0L)
        // The sync pair is read before clear() and written back afterwards, so nowMillis keeps the
        // server-based clock after logout.
        prefs(ctx).edit().clear().apply()
        if (serverAt > 0L) {
            prefs(ctx).edit()
                .putLong(KEY_SERVER_AT_SYNC, serverAt)
                .putLong(KEY_ELAPSED_AT_SYNC, elapsedAt)
                .apply()
        }
    }

    fun parseServiceExpiryMs(raw: String?, timezoneId: String? = null): Long {
        if (raw.isNullOrBlank()) {
            return 0L
        }
        val patterns = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
        )
        val zones = mutableListOf<TimeZone>()
        // The caller's zone is tried first, then the fixed fallbacks and the device default. An
        // unknown id makes getTimeZone return GMT.
        if (!timezoneId.isNullOrBlank()) {
            zones.add(TimeZone.getTimeZone(timezoneId))
        }
        zones.add(TimeZone.getTimeZone("UTC"))
        zones.add(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
        zones.add(TimeZone.getTimeZone("America/Costa_Rica"))
        zones.add(TimeZone.getDefault())
        // The first pattern and zone that parse win. parse() ignores trailing text, so the
        // patterns with an offset come before the one without. Non-lenient parsing rejects
        // out-of-range fields, and 0 is returned if nothing parses.
        for (pattern in patterns) {
            for (tz in zones) {
                try {
                    val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                        timeZone = tz
                        isLenient = false
                    }
                    // A value with only a date becomes midnight in the first zone tried, so the
                    // stored timezone decides when the service ends.
                    val d = sdf.parse(raw.trim()) ?: continue
                    return d.time
                } catch (e: Exception) {
                }
            }
        }
        return 0L
    }
}
