package com.mivero.retrox2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubBackend

/** The app's statics outlive one test under Robolectric: every test starts from a clean app. */
object TestSupport {
    private val stub by lazy { StubBackend().start() }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The server time the clock tests start from, 2030-01-01 00:00:00 UTC, and one day. */
    const val t0 = 1_893_456_000_000L
    const val day = 24L * 60 * 60 * 1000

    /** Points ApiClient at the stand-in, or at a server of the test's own. */
    fun backend(url: String = stub.baseUrl) {
        System.setProperty("retrox.api.base", url)
        ApiClient::class.java.getDeclaredField("api").apply { isAccessible = true }.set(ApiClient, null)
        ChannelSession.all = emptyList()
        ChannelSession.currentIndex = 0
        MovieLoader.clearCache()
    }

    /** A server of the test's own that answers the given replies in turn; ApiClient points at it. */
    fun ownBackend(vararg replies: MockResponse) = MockWebServer().apply {
        replies.forEach { enqueue(it) }
        start()
        backend(url("/").toString())
    }

    /** A premium session, stored the way a successful activation stores it (behind the check). */
    fun premium(expiresAt: String = "2099-12-31 23:59:59", token: String = "tok-1", tokenExpiryMs: Long = 0L) =
        SessionManager.savePremium(app, token, tokenExpiryMs, "123456", expiresAt, "Ana Pérez", "Mensual")

    fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a button of the dialog and lets what it starts run. */
    fun AlertDialog.tap(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /** Runs the main looper until the condition holds (work on Dispatchers.IO runs on real threads). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        repeat(1500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    fun assertOpens(from: Activity, type: Class<*>) =
        assertEquals(type.name, nextStarted(from)?.component?.className)
}
