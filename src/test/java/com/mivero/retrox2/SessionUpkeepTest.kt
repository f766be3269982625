/*
 * Drives RetroxRepository against a MockWebServer that setUp starts with a fresh premium session
 * at t0, and checks how replies keep the session current. A reply's Date header resets the clock,
 * and an expired token is renewed through auth.php with the stored code. A 401 leads to
 * reactivation and a single retry, and an expired-plan reply ends the session.
 */
package com.mivero.retrox2

import com.mivero.retrox2.TestSupport.app
import com.mivero.retrox2.TestSupport.day
import com.mivero.retrox2.TestSupport.json
import com.mivero.retrox2.TestSupport.premium
import com.mivero.retrox2.TestSupport.t0
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionUpkeepTest {

    private lateinit var server: MockWebServer
    /**
     * A new repository on each access, so whatever carries across calls comes from stored session
     * state, not from the instance.
     */
    private val repo get() = RetroxRepository(app)
    /**
     * The activation reply: a new token and a service end far enough away to stay premium.
     */
    private val renewed = """{"status":"success","token":"tok-new","fecha_vencimiento":"2099-12-31"}"""
    private val channels = """{"status":"success","canales":[{"id":7,"nombre":"Siete"}]}"""

    @Before fun setUp() {
        server = TestSupport.ownBackend()
        SessionManager.syncServerTime(app, t0)
        premium()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Wed, 01 Jan 2031 00:00:00 GMT is 1_924_992_000_000 ms, one 365-day year after t0, and
     * nowMillis must land within 5 s of it.
     */
    @Test fun theDateHeaderSetsTheClock() {
        server.enqueue(json(200, channels).addHeader("Date", "Wed, 01 Jan 2031 00:00:00 GMT"))
        runBlocking { repo.loadChannels() }
        assertTrue(SessionManager.nowMillis(app) - 1_924_992_000_000L in 0..5_000)
    }

    /**
     * Renewal happens before the channel request: auth.php is hit first, and the new token is both
     * sent and stored.
     */
    @Test fun anExpiredTokenIsRenewedWithTheStoredCode() {
        SessionManager.syncServerTime(app, t0 + 8 * day) // the token lasts at least 7 days
        server.enqueue(json(200, renewed))
        server.enqueue(json(200, channels))
        assertEquals("Siete", runBlocking { repo.loadChannels() }.getOrThrow().single().nombre)
        assertEquals("/auth.php", server.takeRequest().path)
        assertEquals("Bearer tok-new", server.takeRequest().getHeader("Authorization"))
        assertEquals("tok-new", SessionManager.token(app))
    }

    /**
     * The second round's three queued 401s are all consumed (six requests in total) and nothing
     * more is sent. The reported message is the last reply's, not the refused reactivation's.
     */
    @Test fun a401IsRetriedOnceAfterReactivation() {
        server.enqueue(json(401, """{"status":"error","message":"Token vencido"}"""))
        server.enqueue(json(200, renewed))
        server.enqueue(json(200, channels))
        assertTrue(runBlocking { repo.loadChannels() }.isSuccess)
        val sent = List(3) { server.takeRequest() }
        assertEquals(listOf("/channels.php", "/auth.php", "/channels.php"), sent.map { it.path })
        assertEquals(listOf("Bearer tok-1", "Bearer tok-new"), listOf(sent[0], sent[2]).map { it.getHeader("Authorization") })

        server.enqueue(json(401, """{"status":"error","message":"Token vencido"}"""))
        server.enqueue(json(401, """{"status":"error","message":"Código inválido"}"""))
        server.enqueue(json(401, """{"status":"error","message":"Token vencido"}"""))
        assertEquals("Token vencido", runBlocking { repo.loadMovies() }.exceptionOrNull()!!.message)
        assertEquals(6, server.requestCount)
    }

    /**
     * An expired status ends the session after one request, so the later channel load is refused
     * locally with the activation message.
     */
    @Test fun anExpiredReplyClearsThePremiumSession() {
        server.enqueue(json(200, """{"status":"expired","expired":true,"message":"Plan vencido el 2029-12-31"}"""))
        assertEquals("Plan vencido el 2029-12-31", runBlocking { repo.loadMovies() }.exceptionOrNull()!!.message)
        assertFalse(SessionManager.hasStoredSession(app))
        assertEquals("Activá tu código para ver los canales", runBlocking { repo.loadChannels() }.exceptionOrNull()!!.message)
        assertEquals(1, server.requestCount)
    }
}
