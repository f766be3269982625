package com.mivero.retrox2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference

/**
 * Guardián global: vigila la expiración del servicio y, si se vencio,
 * manda al usuario a ExpiredActivity — en "cualquier" pantalla que esté.
 *
 * Captura el Activity visible gracias a los lifecycle callbacks del
 * Application. Un temporizador revisa cada segundo.
 */
object ExpiryGuard : Application.ActivityLifecycleCallbacks {

    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var app: Application? = null
    private var currentActivity: WeakReference<Activity>? = null

    fun install(application: Application) {
        // Runs only once; a second call returns early, so callbacks are never registered twice and
        // only one timer starts.
        if (app != null) return
        app = application
        application.registerActivityLifecycleCallbacks(this)
        start()
    }

    fun start() {
        if (running) return
        running = true
        // Clearing any queued tick before posting keeps a single one-second chain alive.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private val tick = object : Runnable {
        override fun run() {
            val ctx = app ?: return
            // Solo si hay sesión guardada (alguna vez entró con código)
            if (SessionManager.isServiceExpired(ctx) && SessionManager.hasStoredSession(ctx)) {
                openExpired()
            }
            // Reschedules itself every 1000 ms while running; stop() clears the flag and the
            // pending tick, ending the loop.
            if (running) handler.postDelayed(this, 1000)
        }
    }

    private fun openExpired() {
        // Falls back to the Application when no screen is tracked or it was collected; NEW_TASK
        // lets a non-Activity context start it.
        val act = currentActivity?.get() ?: app ?: return
        // Without this, ExpiredActivity would be relaunched every second once shown.
        if (act is ExpiredActivity) return  // ya está en pantalla
        val intent = Intent(act, ExpiredActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        act.startActivity(intent)
        // The safe cast skips finishAffinity when only the Application was available.
        try { (act as? Activity)?.finishAffinity() } catch (_: Exception) {}
    }

    /** Revisar ya (al resumir una pantalla) — más rápido que esperar el timer. */
    fun checkNow() {
        val ctx = app ?: return
        if (SessionManager.isServiceExpired(ctx) && SessionManager.hasStoredSession(ctx)) {
            openExpired()
        }
    }

    // --- Lifecycle: rastrear la pantalla actual y revisar al cambiar ---
    override fun onActivityResumed(activity: Activity) {
        // A weak reference lets a closed screen be garbage-collected even though this object lives
        // for the whole process.
        currentActivity = WeakReference(activity)
        // No revisar en las pantallas de expirado/login/splash
        if (activity !is ExpiredActivity &&
            activity !is LoginCodeActivity &&
            activity !is SplashActivity) {
            checkNow()
        }
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
