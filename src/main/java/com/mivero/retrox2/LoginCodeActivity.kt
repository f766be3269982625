/*
 * Activation screen that takes a six-digit code and sends it to RetroxRepository.activateCode
 * inside a lifecycle coroutine. On success it opens MainActivity in a cleared task. If the session
 * is already premium and the screen wasn't opened with EXTRA_FROM_MAIN, it skips straight to main.
 * Failure messages are sorted by keyword into friendlier texts. Back either just closes the screen
 * (when opened from main) or asks before exiting the whole app.
 */
package com.mivero.retrox2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class LoginCodeActivity : AppCompatActivity() {

    companion object {
        /**
         * When set, this extra keeps a premium user on this screen instead of forwarding them, and
         * makes back simply finish.
         */
        const val EXTRA_FROM_MAIN = "extra_from_main"
        const val EXTRA_FORCE = "extra_force"
    }

    private lateinit var etCode: EditText
    private lateinit var btnActivate: com.google.android.material.button.MaterialButton
    private lateinit var tvError: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra counts as not from main. Returning before setContentView
        // leaves the lateinit views uninitialized, which is only fine because goMain finishes this
        // activity.
        if (SessionManager.isPremium(this) && intent?.getBooleanExtra(EXTRA_FROM_MAIN, false) != true) {
            goMain(); return
        }

        setContentView(R.layout.activity_login_code)

        etCode = findViewById(R.id.et_code)
        btnActivate = findViewById(R.id.btn_activate)
        progress = findViewById(R.id.progress)
        tvError = findViewById(R.id.tv_error)

        btnActivate.setOnClickListener { activate() }

        // Covers IME Done/Go and a hardware Enter, which counts only on ACTION_DOWN so one key
        // press doesn't call activate twice.
        etCode.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) { activate(); true } else false
        }

        findViewById<android.view.View>(R.id.btn_plans).setOnClickListener {
            // Lleva a la página web donde se ven y contratan los planes
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example/planes.html")))
            } catch (e: Exception) {
                Toast.makeText(this, "No se pudo abrir el navegador", Toast.LENGTH_SHORT).show()
            }
        }

        val btnContinueFree = findViewById<android.view.View?>(R.id.btn_continue_free)
        // The view is looked up as nullable, so a layout without this button is tolerated.
        btnContinueFree?.visibility = android.view.View.GONE

        // Read once here and captured by the back callback below.
        val fromMain = intent?.getBooleanExtra(EXTRA_FROM_MAIN, false) == true
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (fromMain) { finish() }
                else {
                    AlertDialog.Builder(this@LoginCodeActivity)
                        .setTitle("Salir").setMessage("¿Cerrar la aplicación?")
                        .setPositiveButton("Salir") { _, _ -> finishAffinity(); System.exit(0) }
                        .setNegativeButton("Cancelar", null).show()
                }
            }
        })
    }

    private fun activate() {
        // Trims, then keeps only digits, so "12 34-56" becomes "123456". Null text yields "",
        // which fails the length check.
        val code = etCode.text?.toString()?.trim()?.filter { it.isDigit() } ?: ""
        tvError.visibility = android.view.View.GONE

        if (code.length != 6) {
            tvError.text = "El código debe tener 6 dígitos"
            tvError.visibility = android.view.View.VISIBLE
            return
        }

        progress.visibility = android.view.View.VISIBLE
        // The button stays disabled while the request runs, so the code can't be sent twice. Only
        // the failure path re-enables it, because success leaves the screen.
        btnActivate.isEnabled = false

        lifecycleScope.launch {
            val result = RetroxRepository(this@LoginCodeActivity).activateCode(code)
            result
                .onSuccess { resp ->
                    progress.visibility = android.view.View.GONE
                    // The expiry date is added on its own line only when the response has one.
                    // Otherwise nothing is appended.
                    val vence = resp.fechaVencimiento?.let { "\nVence: $it" } ?: ""
                    Toast.makeText(this@LoginCodeActivity, "¡Listo! Acceso activado$vence", Toast.LENGTH_LONG).show()
                    goMain()
                }
                .onFailure { e ->
                    progress.visibility = android.view.View.GONE
                    btnActivate.isEnabled = true
                    val msg = e.message ?: "No se pudo activar"

                    // Detectar caso especial: código ya usado en otro dispositivo
                    val esBloqueo = msg.contains("dispositivo", true) ||
                            msg.contains("device", true) ||
                            msg.contains("límite", true) ||
                            msg.contains("limit", true) ||
                            msg.contains("403")

                    val mostrar = if (esBloqueo) {
                        "Este código ya está en uso en otro dispositivo (TV u otro celular).\n\n" +
                                "Para usar acá necesitás un dispositivo extra en tu plan."
                    } else when {
                        msg.contains("vencid", true) || msg.contains("expir", true) ->
                            "Tu plan está vencido. Renová para seguir viendo."
                        else -> msg
                    }

                    tvError.text = mostrar
                    tvError.visibility = android.view.View.VISIBLE
                }
        }
    }

    private fun goMain() {
        val intent = Intent(this, MainActivity::class.java)
        // This clears the task, so back from MainActivity won't return here. The finish() call on
        // the next line also removes this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent); finish()
    }
}
