/*
 * Checks the app's session and catalogue rules as pure calls on a Robolectric application context:
 * how service dates are read, how the token and service clocks run against the synced server time,
 * when the repository refuses without a request, and how stream URLs, channel filters, channel
 * lookups, favourites and embed pages are resolved. Only the repository and resolver tests use an
 * HTTP server, and each makes its own.
 */
package com.mivero.retrox2

import com.mivero.retrox2.TestSupport.app
import com.mivero.retrox2.TestSupport.day
import com.mivero.retrox2.TestSupport.json
import com.mivero.retrox2.TestSupport.premium
import com.mivero.retrox2.TestSupport.t0
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {


    /**
     * Plain dates without an offset are read as midnight in the given zone, or UTC when it is
     * null: Costa Rica is UTC-6, so local midnight is t0 + 6 h, and Buenos Aires (UTC-3) gives t0
     * + 3 h after the spaces are trimmed. An explicit offset or Z wins over the zone, and an
     * impossible date or a blank string yields 0.
     */
    @Test fun serviceExpiryIsReadPerPatternAndZone() {
        val parse = SessionManager::parseServiceExpiryMs
        assertEquals(t0, parse("2030-01-01 00:00:00", null))
        assertEquals(t0 + 6 * 3_600_000, parse("2030-01-01 00:00:00", "America/Costa_Rica"))
        assertEquals(t0, parse("2030-01-01T00:00:00", null))
        assertEquals(t0 - 2 * 3_600_000, parse("2030-01-01T00:00:00+02:00", "America/Costa_Rica"))
        assertEquals(t0, parse("2030-01-01T00:00:00Z", "America/Costa_Rica"))
        assertEquals(t0 + 3 * 3_600_000, parse(" 2030-01-01 ", "America/Argentina/Buenos_Aires"))
        assertEquals(0L, parse("2030-13-45", null))
        assertEquals(0L, parse("  ", null))
    }

    /**
     * The token's own expiry is t0 + 1 day, yet it stays valid until the earlier of t0 + 7 days
     * and the service end. Each case is checked one minute before and one minute after that
     * instant, and the clock is reset to t0 before each save.
     */
    @Test fun tokenExpiryIsRaisedToAWeekAndCappedAtTheService() {
        // A token due in one day lasts until the service ends (in 3 days), or a week (service in a month).
        for ((service, end) in listOf("2030-01-04 00:00:00" to 3 * day, "2030-02-01" to 7 * day)) {
            SessionManager.syncServerTime(app, t0)
            SessionManager.savePremium(app, "t", t0 + day, "123456", service)
            SessionManager.syncServerTime(app, t0 + end - 60_000)
            assertFalse(SessionManager.isTokenExpired(app))
            SessionManager.syncServerTime(app, t0 + end + 60_000)
            assertTrue(SessionManager.isTokenExpired(app))
        }
    }

    /**
     * An unreadable service date yields 0 and counts as no end, so the session stays premium. A
     * service ending at t0 + 1 day is expired by t0 + 2 days: premium drops, but the session stays
     * stored until clearPremium.
     */
    @Test fun premiumAndExpiryStates() {
        assertFalse(SessionManager.isPremium(app))
        assertFalse(SessionManager.hasStoredSession(app))
        SessionManager.syncServerTime(app, t0)
        premium(expiresAt = "no es una fecha")
        assertTrue(SessionManager.isPremium(app))
        assertFalse(SessionManager.isServiceExpired(app))
        premium(expiresAt = "2030-01-02")
        assertTrue(SessionManager.isPremium(app))
        SessionManager.syncServerTime(app, t0 + 2 * day)
        assertTrue(SessionManager.isServiceExpired(app))
        assertFalse(SessionManager.isPremium(app))
        assertTrue(SessionManager.hasStoredSession(app))

        // Clearing the session keeps the server-time sync, and nowMillis keeps running from the
        // last synced value with real elapsed time, hence the 5 s window.
        SessionManager.clearPremium(app)
        assertFalse(SessionManager.hasStoredSession(app))
        assertTrue(SessionManager.hasServerTimeSync(app))
        assertTrue(SessionManager.nowMillis(app) - 2 * day - t0 in 0..5_000)
    }

    /**
     * No session is saved here, so the token and movie calls fail on local state. "12-34-5" has
     * only five digits and fails the format check, which is why the server sees no request until a
     * valid code is sent.
     */
    @Test fun repositoryRefusesWithoutARequestWhenItCannot() {
        val server = TestSupport.ownBackend()
        val repo = RetroxRepository(app)
        kotlinx.coroutines.runBlocking {
            assertEquals("Sin sesión activa", repo.ensureValidToken().exceptionOrNull()!!.message)
            assertEquals("Activá tu código para ver películas", repo.loadMovies().exceptionOrNull()!!.message)
            assertEquals("El código debe tener 6 dígitos", repo.activateCode("12-34-5").exceptionOrNull()!!.message)
        }
        assertEquals(0, server.requestCount)
        // A 403 with an empty body maps to the generic server error message.
        server.enqueue(json(403, ""))
        assertEquals("Error del servidor", kotlinx.coroutines.runBlocking { repo.activateCode("123456") }.exceptionOrNull()!!.message)
        server.shutdown()
    }

    /**
     * Blank URLs and the rtmp, udp and ftp schemes are skipped. URLs are trimmed, and a duplicate
     * after trimming is dropped. Scheme case is ignored but kept in the result, and the first
     * remaining URL in field order is played.
     */
    @Test fun channelAndMovieUrlsAreChosenInOrder() {
        val channel = ChannelItem(url = "  ", url2 = " rtmp://a/b", url3 = " http://x/1.m3u8 ", url4 = "http://x/1.m3u8")
        assertEquals(listOf("http://x/1.m3u8"), channel.allPlayUrls())
        assertEquals("http://x/1.m3u8", channel.playUrl())
        assertNull(ChannelItem(url = "udp://x").playUrl())
        assertEquals("HTTPS://m/3.mp4", MovieItem(urlStream2 = "ftp://m/2", urlStream3 = " HTTPS://m/3.mp4", urlStream4 = "http://m/4").playUrl())
        assertNull(MovieItem().playUrl())
    }

    @Test fun channelsFilterByTextAndCategory() {
        val all = listOf(
            ChannelItem(id = 1, nombre = "Noticias 24", categoria = "Noticias"),
            ChannelItem(id = 2, nombre = "Fútbol Total", categoria = "Deportes"),
            ChannelItem(id = 3, nombre = null, categoria = null),
        )
        assertEquals(3, ChannelLoader.filterChannels(all, " ", "Todo").size)
        assertEquals(listOf(2), ChannelLoader.filterChannels(all, "", "deportes").map { it.id })
        assertEquals(listOf(2), ChannelLoader.filterChannels(all, "FÚTBOL", "").map { it.id })
        assertEquals(listOf(1), ChannelLoader.filterChannels(all, "notic", "TODO").map { it.id })
        assertEquals(emptyList<ChannelItem>(), ChannelLoader.filterChannels(all, "fútbol", "Noticias"))
    }

    /**
     * A matching id wins over an earlier entry with the same name. With id 0 the lookup falls back
     * to the name, and no match gives -1.
     */
    @Test fun sessionFindsAChannelByIdThenByName() {
        ChannelSession.all = listOf(ChannelItem(id = 5, nombre = "A"), ChannelItem(id = 9, nombre = "B"))
        assertEquals(1, ChannelSession.indexOf(ChannelItem(id = 9, nombre = "A")))
        assertEquals(0, ChannelSession.indexOf(ChannelItem(id = 0, nombre = "A")))
        assertEquals(-1, ChannelSession.indexOf(ChannelItem(id = 0, nombre = "C")))
    }

    /**
     * Toggle returns true when the id is added and false when it is removed. ids returns what
     * remains.
     */
    @Test fun favouritesToggleAndPersist() {
        assertTrue(MovieFavorites.toggle(app, 7))
        assertTrue(MovieFavorites.toggle(app, 8))
        assertFalse(MovieFavorites.toggle(app, 7))
        assertEquals(setOf(8), MovieFavorites.ids(app))
    }

    /**
     * The first reply's page has a .txt, a .m3u8 and a .mp4 link. The result is the m3u8, query
     * string included, with the quotes excluded. The page is fetched with the given Referer. The
     * second page has no link, so the result is null.
     */
    @Test fun resolverFindsTheFirstStreamLinkOrNone() {
        val server = MockWebServer().apply { start() }
        server.enqueue(json(200, """<a href='https://cdn.site/a.txt'></a><script>f("https://cdn.site/hls/master.m3u8?s=1");
            x="http://cdn.site/b.mp4"</script>"""))
        server.enqueue(json(200, "<html><video></video></html>"))
        val page = server.url("/e/abc").toString()
        assertEquals("https://cdn.site/hls/master.m3u8?s=1", MovieStreamResolver.resolve(page, "https://ref.site/")?.streamUrl)
        assertEquals("https://ref.site/", server.takeRequest().getHeader("Referer"))
        assertNull(MovieStreamResolver.resolve(page, page))
        server.shutdown()
    }
}
