/*
 * Installs ExpiryGuard once, when the application process is created.
 */
package com.mivero.retrox2

import android.app.Application

class RetroxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ExpiryGuard.install(this)
    }
}
