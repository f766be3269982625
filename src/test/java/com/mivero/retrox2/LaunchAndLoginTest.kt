/*
 * Covers launch routing and code login. After its delay the splash opens code entry, the main
 * screen or the expired screen, depending on the stored session. LoginCodeActivity checks the code
 * locally, posts it with the device id and model, and words each kind of refusal. Tests that need
 * particular answers queue them on ownBackend and then inspect what it received.
 */
package com.mivero.retrox2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.mivero.retrox2.TestSupport.app
import com.mivero.retrox2.TestSupport.assertOpens
import com.mivero.retrox2.TestSupport.backend
import com.mivero.retrox2.TestSupport.json
import com.mivero.retrox2.TestSupport.premium
import com.mivero.retrox2.TestSupport.start
import com.mivero.retrox2.TestSupport.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchAndLoginTest {

    @Before fun setUp() = backend()

    /** The screen the splash opens last (ExpiryGuard may open ExpiredActivity first). */
    private fun routeFromSplash(): String? {
        val splash = start(SplashActivity::class.java)
        // 2600 ms passes the splash delay, which the next test places between 2400 and 2600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        // Drains every intent the splash started and keeps the last one's class name, or null if
        // none was started.
        return generateSequence { TestSupport.nextStarted(splash) }.lastOrNull()?.component?.shortClassName
    }

    @Test fun splashRoutesByTheStoredSessionAfterItsDelay() {
        val splash = start(SplashActivity::class.java)
        // Nothing is opened at 2400 ms and code entry is open 200 ms later, so without a session
        // the splash routes to LoginCodeActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(TestSupport.nextStarted(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertOpens(splash, LoginCodeActivity::class.java)
        assertTrue(splash.isFinishing)
        premium()
        assertEquals(".MainActivity", routeFromSplash())
        // An expiry in the past routes to ExpiredActivity instead of the main screen.
        premium(expiresAt = "2020-01-01")
        assertEquals(".ExpiredActivity", routeFromSplash())
    }

    private fun login(): LoginCodeActivity = start(LoginCodeActivity::class.java)
    private fun LoginCodeActivity.error() = findViewById<TextView>(R.id.tv_error)
    private fun LoginCodeActivity.type(code: String) = findViewById<EditText>(R.id.et_code).setText(code)
    private fun LoginCodeActivity.tapActivate() = findViewById<View>(R.id.btn_activate).performClick()

    @Test fun aCodeOfOtherThanSixDigitsIsRefusedWithoutARequest() {
        val server = TestSupport.ownBackend()
        val login = login()
        login.type("12345")
        login.tapActivate()
        assertEquals("El código debe tener 6 dígitos", login.error().text.toString())
        assertEquals(View.VISIBLE, login.error().visibility)
        // Seven digits fail the same way when submitted through the keyboard's Done action.
        login.type("1234567")
        login.findViewById<EditText>(R.id.et_code).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("El código debe tener 6 dígitos", login.error().text.toString())
        // No request reached the server, so the length check runs before any network call.
        assertEquals(0, server.requestCount)
        server.shutdown()
    }

    @Test fun theLicenceStandInRefusesAndTheButtonComesBack() {
        val login = login()
        login.type("654321")
        login.tapActivate()
        // The button stays disabled while the request is pending and comes back after the refusal,
        // with no premium session saved.
        assertFalse(login.findViewById<View>(R.id.btn_activate).isEnabled)
        waitUntil("the refusal") { login.error().visibility == View.VISIBLE }
        assertEquals("Código inválido o no autorizado", login.error().text.toString())
        assertTrue(login.findViewById<View>(R.id.btn_activate).isEnabled)
        assertFalse(SessionManager.isPremium(app))
    }

    @Test fun aSuccessfulActivationSavesTheSessionAndOpensMain() {
        val server = TestSupport.ownBackend(
            json(200, """{"status":"success","token":"tok-9","expires_in":7200,"cliente":"Ana",
                "plan":"Anual","fecha_vencimiento":"2099-01-31 23:59:59","timezone":"America/Costa_Rica"}"""),
        )
        val login = login()
        // Spaces and hyphens are dropped, so the body must contain the six digits 123456.
        login.type(" 12-34 56 ")
        login.findViewById<EditText>(R.id.et_code).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("main") { login.isFinishing }
        assertOpens(login, MainActivity::class.java)
        val request = server.takeRequest()
        assertEquals("POST /auth.php", "${request.method} ${request.path}")
        val body = request.body.readUtf8()
        // The activation body is JSON carrying the code together with this device's id and model
        // from DeviceHelper.
        assertTrue(body, body.contains("\"code\":\"123456\"") && body.contains("\"device_id\":\"${DeviceHelper.deviceId(app)}\""))
        assertTrue(body, body.contains("\"device_model\":\"${DeviceHelper.deviceModel()}\""))
        assertTrue(SessionManager.isPremium(app))
        // The token and plan name from the answer are kept by SessionManager.
        assertEquals("tok-9", SessionManager.token(app))
        assertEquals("Anual", SessionManager.planName(app))
        server.shutdown()
    }

    @Test fun deviceLimitAndExpiredRepliesGetTheirOwnWording() {
        val server = TestSupport.ownBackend(
            json(403, """{"status":"error","message":"Límite de dispositivos alcanzado","device_limit":true}"""),
            json(200, """{"status":"expired","message":"Plan vencido el 2024-01-01"}"""),
        )
        val login = login()
        login.type("123456")
        login.tapActivate()
        // The queued answers are served in order: first a 403 flagged device_limit, then a status
        // of expired. Each is mapped to its own message rather than the server's text.
        waitUntil("the device limit") { login.error().visibility == View.VISIBLE }
        assertTrue(login.error().text.startsWith("Este código ya está en uso en otro dispositivo"))
        login.tapActivate()
        waitUntil("the expiry") { login.error().text.startsWith("Tu plan está vencido") }
        server.shutdown()
    }

    @Test fun plansButtonOpensThePlansPage() {
        val login = login()
        login.findViewById<View>(R.id.btn_plans).performClick()
        val intent = TestSupport.nextStarted(login)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The plans button opens the plans page with an ACTION_VIEW intent.
        assertEquals("https://streaming.example/planes.html", intent.dataString)
    }
}
