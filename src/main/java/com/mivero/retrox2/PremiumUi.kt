/*
 * Opens the code-entry screen and asks for confirmation before ending a premium session;
 * confirming wipes the stored session through SessionManager and then runs the caller's callback.
 */
package com.mivero.retrox2

import android.app.Activity
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object PremiumUi {

    /**
     * Starts LoginCodeActivity with EXTRA_FROM_MAIN set to true instead of showing a dialog.
     */
    fun showActivateDialog(activity: Activity, onActivated: () -> Unit = {}) {
        val intent = Intent(activity, LoginCodeActivity::class.java).apply {
            putExtra(LoginCodeActivity.EXTRA_FROM_MAIN, true)
        }
        activity.startActivity(intent)
    }

    fun confirmLogoutPremium(activity: Activity, onLoggedOut: () -> Unit) {
        // Cancelar has a null listener, so it only closes the dialog, and onLoggedOut runs after
        // clearPremium has already cleared the session.
        MaterialAlertDialogBuilder(activity)
            .setTitle("Cerrar sesión")
            .setMessage("Se cerrará la sesión y deberás ingresar tu código de nuevo.")
            .setPositiveButton("Salir") { _, _ ->
                SessionManager.clearPremium(activity)
                onLoggedOut()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
