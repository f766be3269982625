/*
 * Shows the expired-service screen and lets the user either recheck activation with the code
 * SessionManager kept or leave. Renew reads the stored code and calls
 * RetroxRepository.activateCode in the lifecycle scope. Success replaces the task with
 * MainActivity; failure restores the button and shows the error. Exit clears the premium session
 * and closes every activity of the task.
 */
package com.mivero.retrox2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Pantalla de servicio vencido: renovar (vuelve a comprobar el código guardado) o salir. */
class ExpiredActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expired)

        val message = findViewById<TextView>(R.id.txtExpiredMessage)
        val progress = findViewById<ProgressBar>(R.id.progressExpired)
        val btnRenew = findViewById<Button>(R.id.btnRenew)
        message.text = "Tu servicio finalizó.\n\nRenová tu plan y tocá Renovar para comprobar el código."

        btnRenew.setOnClickListener {
            // With no stored code there is nothing to recheck, so the user is sent to code entry
            // instead.
            val code = SessionManager.activationCode(this)
            if (code.isNullOrBlank()) {
                open(LoginCodeActivity::class.java)
                return@setOnClickListener
            }
            progress.visibility = View.VISIBLE
            // The button stays disabled until the result arrives, so a second tap cannot start
            // another request.
            btnRenew.isEnabled = false
            lifecycleScope.launch {
                RetroxRepository(this@ExpiredActivity).activateCode(code)
                    .onSuccess { open(MainActivity::class.java) }
                    .onFailure { e ->
                        progress.visibility = View.GONE
                        btnRenew.isEnabled = true
                        message.text = e.message ?: "Aún no está renovado. Intentá más tarde."
                    }
            }
        }

        findViewById<Button>(R.id.btnExit).setOnClickListener {
            SessionManager.clearPremium(this)
            finishAffinity()
        }
    }

    private fun open(target: Class<*>) {
        startActivity(Intent(this, target).apply {
            // Clearing the task keeps Back from returning to this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
