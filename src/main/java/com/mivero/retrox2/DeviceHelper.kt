package com.mivero.retrox2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

object DeviceHelper {
    private const val PREFS = "retrox_device"
    private const val KEY_ID = "device_id"

    /** Id estable de este equipo: ANDROID_ID, o uno generado una vez y guardado. */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_ID, it).apply()
        }
    }

    /** Marca y modelo del celular. */
    fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
