/*
 * Shows the splash layout, then after 2500 ms opens one destination and finishes itself.
 */
package com.mivero.retrox2

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)
        Handler(Looper.getMainLooper()).postDelayed({
            val next = when {
                // This check comes first because isPremium is also false after expiry; without a
                // stored session, an expired user goes to login instead.
                SessionManager.isServiceExpired(this) && SessionManager.hasStoredSession(this) ->
                    Intent(this, ExpiredActivity::class.java)
                SessionManager.isPremium(this) -> Intent(this, MainActivity::class.java)
                else -> Intent(this, LoginCodeActivity::class.java)
            }
            startActivity(next)
            finish()
        }, 2500)
    }
}
