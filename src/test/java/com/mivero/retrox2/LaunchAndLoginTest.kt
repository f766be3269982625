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
import okhttp3.mockwebserver.MockWebServer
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        return generateSequence { TestSupport.nextStarted(splash) }.lastOrNull()?.component?.shortClassName
    }

    @Test fun splashRoutesByTheStoredSessionAfterItsDelay() {
        val splash = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(TestSupport.nextStarted(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertOpens(splash, LoginCodeActivity::class.java)
        assertTrue(splash.isFinishing)
        premium()
        assertEquals(".MainActivity", routeFromSplash())
        premium(expiresAt = "2020-01-01")
        assertEquals(".ExpiredActivity", routeFromSplash())
    }
}
