/*
 * Checks how the app reacts once the premium service ends: the expiry guard pushing any screen to
 * ExpiredActivity, both players leaving, the main screen's renewal dialog, and the expired
 * screen's renew and exit buttons. setUp syncs SessionManager's server time to t0 before each
 * test, so stored expiries are measured against that clock as Robolectric advances it. Renewals
 * sent to the default backend are refused with the invalid-code message. A success answer has to
 * be queued on ownBackend.
 */
package com.mivero.retrox2

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.mivero.retrox2.TestSupport.app
import com.mivero.retrox2.TestSupport.assertOpens
import com.mivero.retrox2.TestSupport.backend
import com.mivero.retrox2.TestSupport.dialog
import com.mivero.retrox2.TestSupport.json
import com.mivero.retrox2.TestSupport.premium
import com.mivero.retrox2.TestSupport.start
import com.mivero.retrox2.TestSupport.t0
import com.mivero.retrox2.TestSupport.tap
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExpiryTest {

    @Before fun setUp() {
        backend()
        SessionManager.syncServerTime(app, t0) // the clock then runs with Robolectric's
    }

    /**
     * Stores a premium session whose expiry the tests treat as already past on the synced clock.
     */
    private fun expired() = premium(expiresAt = "2029-12-31 23:00:00")

    @Test fun theGuardOpensExpiredFromAnyScreenOnceTheServiceEnds() {
        // The guard lives in an object that outlives one test: install it on this test's app again.
        for ((field, value) in listOf("app" to null, "running" to false)) {
            // Both fields are cleared before onCreate so the app installs the guard afresh instead
            // of keeping the previous test's state.
            ExpiryGuard::class.java.getDeclaredField(field).apply { isAccessible = true }.set(ExpiryGuard, value)
        }
        (app as RetroxApp).onCreate()
        premium(expiresAt = "2030-01-01 00:00:05")
        val detail = start(MovieDetailActivity::class.java, MovieDetailActivity.intent(app, MovieItem(id = 1)))
        // At 3 s nothing has been started. By 7 s the guard has opened ExpiredActivity and
        // finished the detail screen, so the stored expiry falls between those two points on the
        // synced clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(TestSupport.nextStarted(detail))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertOpens(detail, ExpiredActivity::class.java)
        assertTrue(detail.isFinishing)
    }

    @Test fun playersLeaveForExpired() {
        expired()
        val player = start(PlayerActivity::class.java)
        assertOpens(player, ExpiredActivity::class.java)
        assertTrue(player.isFinishing)
        val moviePlayer = start(MoviePlayerActivity::class.java, MoviePlayerActivity.intent(app, "http://127.0.0.1/x.mp4"))
        assertOpens(moviePlayer, ExpiredActivity::class.java)
        assertTrue(moviePlayer.isFinishing)
    }

    @Test fun mainAsksToRenewThenExits() {
        expired()
        val main = start(MainActivity::class.java)
        assertEquals("Servicio vencido", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog().tap(DialogInterface.BUTTON_POSITIVE)
        // The positive button retries activation, and the refusal leaves the dialog open so the
        // user can still choose to exit.
        waitUntil("the renewal's answer") { ShadowToast.getTextOfLatestToast() == "Código inválido o no autorizado" }
        assertTrue(dialog().isShowing)
        dialog().tap(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(SessionManager.hasStoredSession(app))
        assertTrue(main.isFinishing)
    }

    @Test fun expiredScreenRenewsTheStoredCodeOrExits() {
        expired()
        val expiredScreen = start(ExpiredActivity::class.java)
        val renew = expiredScreen.findViewById<View>(R.id.btnRenew)
        renew.performClick()
        assertEquals(View.VISIBLE, expiredScreen.findViewById<View>(R.id.progressExpired).visibility)
        waitUntil("the refusal") { renew.isEnabled }
        assertEquals("Código inválido o no autorizado", expiredScreen.findViewById<TextView>(R.id.txtExpiredMessage).text)
        assertEquals(View.GONE, expiredScreen.findViewById<View>(R.id.progressExpired).visibility)

        // The success answer queued here lets the second tap renew, and the request must carry the
        // stored code.
        val server = TestSupport.ownBackend(json(200, """{"status":"success","token":"tok-2","fecha_vencimiento":"2031-01-01"}"""))
        renew.performClick()
        waitUntil("main") { expiredScreen.isFinishing }
        assertOpens(expiredScreen, MainActivity::class.java)
        assertTrue(server.takeRequest().body.readUtf8().contains("\"code\":\"123456\""))
        assertTrue(SessionManager.isPremium(app))
        server.shutdown()

        // With no session stored, Renew has no code and goes to code entry.
        SessionManager.clearPremium(app)
        val noCode = start(ExpiredActivity::class.java)
        noCode.findViewById<View>(R.id.btnRenew).performClick()
        assertOpens(noCode, LoginCodeActivity::class.java)

        expired()
        val exit = start(ExpiredActivity::class.java)
        exit.findViewById<View>(R.id.btnExit).performClick()
        assertFalse(SessionManager.hasStoredSession(app))
        assertTrue(exit.isFinishing)
    }
}
