/*
 * Follows playback from the catalogue cards into PlayerActivity, MovieDetailActivity and
 * MoviePlayerActivity, reading what the media player has loaded through the PlayerView. Cards are
 * tapped on a fresh MainActivity, and the intent it starts is handed to the player under test.
 * Movie URLs take three paths: a direct stream, an embed page whose HTML contains a stream link,
 * or a page given to a hidden WebView sniffer whose script result selects the stream.
 */
package com.mivero.retrox2

import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import com.mivero.retrox2.TestSupport.app
import com.mivero.retrox2.TestSupport.backend
import com.mivero.retrox2.TestSupport.premium
import com.mivero.retrox2.TestSupport.start
import com.mivero.retrox2.TestSupport.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayersTest {

    @Before fun setUp() {
        backend()
        premium()
    }

    /** The stand-in's address, which backend() gave the app. */
    private val base: String get() = System.getProperty("retrox.api.base")

    /**
     * The URI of the current media item, or null while nothing has been loaded.
     */
    private fun playing(activity: android.app.Activity) =
        activity.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** Opens a section of the main screen and taps the n-th card of its grid once loaded. */
    private fun tapCard(button: Int, grid: Int, index: Int): android.content.Intent {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(button).performClick()
        // Waits until the grid holds more than index cards, then returns the intent that the card
        // tap started.
        waitUntil("cards") { main.findViewById<GridLayout>(grid).childCount > index }
        main.findViewById<GridLayout>(grid).getChildAt(index).performClick()
        return TestSupport.nextStarted(main)!!
    }

    @Test fun aChannelPlaysSwitchesAndFallsBackToItsNextUrl() {
        val intent = tapCard(R.id.btnEnVivo, R.id.channelsGrid, 2)
        val player = start(PlayerActivity::class.java, intent)
        assertEquals("Cine Clásico", player.findViewById<TextView>(R.id.txtPlayerTitle).text)
        // The third card is opened, and its title and first URL are loaded. In the strip of all
        // five channels, only its item is selected.
        assertEquals("${base}live/cineclasico/index.m3u8", playing(player))
        val strip = player.findViewById<LinearLayout>(R.id.stripChannels)
        assertEquals(5, strip.childCount)
        assertEquals(listOf(2), (0 until 5).filter { strip.getChildAt(it).isSelected })

        strip.getChildAt(1).performClick()
        assertEquals("Deportes Uno", player.findViewById<TextView>(R.id.txtPlayerTitle).text)
        assertEquals(listOf(1), (0 until 5).filter { strip.getChildAt(it).isSelected })
        assertEquals("${base}live/deportes1/index.m3u8", playing(player))
        // Idling in 500 ms steps lets playback of the first URL fail and the player move on to the
        // channel's next URL.
        waitUntil("the second url") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            playing(player) == "${base}live/deportes1-b/index.m3u8"
        }

        val touch = player.findViewById<View>(R.id.touchLayer)
        // Tapping the touch layer hides the strip and title, and tapping again shows them.
        touch.performClick()
        assertEquals(View.GONE, player.findViewById<View>(R.id.bottomStrip).visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.txtPlayerTitle).visibility)
        touch.performClick()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.bottomStrip).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.txtPlayerTitle).visibility)
    }

    @Test fun movieDetailTogglesTheFavouriteAndPlays() {
        val detail = start(MovieDetailActivity::class.java, tapCard(R.id.btnPeliculas, R.id.moviesGrid, 0))
        assertEquals("El último tren", detail.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals("🏷️ Drama", detail.findViewById<TextView>(R.id.txtCategory).text)
        assertTrue(detail.findViewById<TextView>(R.id.txtDescription).text.startsWith("Un maquinista"))
        val fav = detail.findViewById<TextView>(R.id.btnFavorito)
        assertEquals("♡ Añadir Favoritos", fav.text)
        fav.performClick()
        assertEquals("❤️ En favoritos", fav.text)
        // Each tap toggles the movie's favourite state in MovieFavorites along with the button's
        // label.
        assertTrue(MovieFavorites.isFav(app, 101))
        fav.performClick()
        assertEquals("♡ Añadir Favoritos", fav.text)
        assertFalse(MovieFavorites.isFav(app, 101))

        detail.findViewById<View>(R.id.btnVerAhora).performClick()
        val play = TestSupport.nextStarted(detail)!!
        // Ver ahora starts MoviePlayerActivity, which loads the movie's stream directly.
        assertEquals(MoviePlayerActivity::class.java.name, play.component!!.className)
        val moviePlayer = start(MoviePlayerActivity::class.java, play)
        assertEquals("El último tren", moviePlayer.findViewById<TextView>(R.id.titleText).text)
        assertEquals("${base}media/ultimo-tren/index.m3u8", playing(moviePlayer))
        assertEquals(View.VISIBLE, moviePlayer.findViewById<View>(R.id.playerView).visibility)
    }

    @Test fun aMovieWithoutStreamSaysSo() {
        val detail = start(MovieDetailActivity::class.java, tapCard(R.id.btnPeliculas, R.id.moviesGrid, 3))
        assertEquals("El documental perdido", detail.findViewById<TextView>(R.id.txtTitle).text)
        detail.findViewById<View>(R.id.btnVerAhora).performClick()
        // A movie without a stream shows a toast instead of playing.
        assertEquals("Esta película no tiene stream", ShadowToast.getTextOfLatestToast())
    }

    private fun moviePlayer(url: String) =
        start(MoviePlayerActivity::class.java, MoviePlayerActivity.intent(app, url, "Película"))

    private fun MoviePlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun anEmbedPageIsResolvedToItsStream() {
        val page = "${base}web/embed/e/noche-de-estreno.html"
        val player = moviePlayer(page)
        // The embed page is fetched and the stream link found in its HTML is played. That stream
        // then fails and the error box shows.
        waitUntil("the resolved stream") { playing(player) != null }
        assertEquals("${base}media/noche-de-estreno/master.m3u8", playing(player))
        waitUntil("the playback error") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            player.shown(R.id.errorBox)
        }
        assertEquals("No se pudo reproducir este stream. Probá otra fuente.", player.findViewById<TextView>(R.id.errorText).text)
    }

    @Test fun aPageWithoutLinkGoesToTheSnifferThenTimesOutAndRetryStartsOver() {
        val page = "${base}web/embed/e/sin-video.html"
        val player = moviePlayer(page)
        val sniffer = player.findViewById<WebView>(R.id.webViewSniffer)
        // A page with no link is loaded into the sniffer WebView while the preparing box shows.
        waitUntil("the sniffer") { shadowOf(sniffer).lastLoadedUrl == page }
        assertTrue(player.shown(R.id.preparingBox))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27))
        assertFalse(player.shown(R.id.errorBox))
        // There is no error at 27 s and there is one at 29 s, so the sniffer gives up between
        // those points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(player.shown(R.id.errorBox))
        assertEquals("No se detectó el video de este enlace. Probá otra fuente.", player.findViewById<TextView>(R.id.errorText).text)

        // Retry hides the error and prepares again from the start.
        player.findViewById<View>(R.id.btnRetry).performClick()
        assertFalse(player.shown(R.id.errorBox))
        assertTrue(player.shown(R.id.preparingBox))
        player.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(player.isFinishing)
    }

    @Test fun theSnifferScriptFindsTheStreamLinkInTheFinishedPage() {
        val page = "${base}web/embed/e/sin-video.html"
        val stream = "${base}media/sin-video/stream.m3u8"
        val player = moviePlayer(page)
        val webView = player.findViewById<WebView>(R.id.webViewSniffer)
        val sniffer = shadowOf(webView)
        waitUntil("the sniffer") { sniffer.lastLoadedUrl == page }
        // Finishing the page makes the activity evaluate its sniffer script in the WebView.
        sniffer.webViewClient.onPageFinished(webView, page)
        // The script runs in Rhino on a page whose player setup names the stream.
        val cx = org.mozilla.javascript.Context.enter()
        val found = try {
            val scope = cx.initStandardObjects()
            // A minimal document whose HTML holds a player setup naming the stream.
            // getElementsByTagName returns no elements, so the link has to be found in the raw
            // HTML.
            cx.evaluateString(scope, "var document = {documentElement: {innerHTML: '<script>setup({file: \"$stream\"})</script>'}," +
                " getElementsByTagName: function() { return []; }};", "page", 1, null)
            org.mozilla.javascript.Context.toString(cx.evaluateString(scope, sniffer.lastEvaluatedJavascript, "sniffer", 1, null))
        } finally { org.mozilla.javascript.Context.exit() }
        // evaluateJavascript hands back its result as JSON, so the found link is passed quoted, as
        // the WebView would pass it.
        sniffer.lastEvaluatedJavascriptCallback.onReceiveValue("\"$found\"")
        TestSupport.idle()
        // After the main looper runs, the link returned by the script is what the player loads.
        assertEquals(stream, playing(player))
    }

    @Test fun aBadUrlShowsTheErrorAtOnce() {
        val player = moviePlayer("ftp://peliculas/1.mp4")
        TestSupport.idle()
        // An ftp URL is refused at once, before any loading, with the error shown.
        assertTrue(player.shown(R.id.errorBox))
        assertEquals("URL de película inválida", player.findViewById<TextView>(R.id.errorText).text)
    }
}
