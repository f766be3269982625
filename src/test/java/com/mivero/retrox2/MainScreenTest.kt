/*
 * Exercises MainActivity with a stored premium session. It covers the banner and drawer header,
 * the browser links, the live and movie catalogues with their chips and search, empty and failed
 * loads, and section switching with Back. It also covers the devices list, cache clearing, logout
 * and the animated background. Each test starts from backend(); where other answers are needed,
 * they are queued on ownBackend in the order the screen requests them. Waits use waitUntil because
 * catalogues and devices load asynchronously.
 */
package com.mivero.retrox2

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.mivero.retrox2.TestSupport.app
import com.mivero.retrox2.TestSupport.assertOpens
import com.mivero.retrox2.TestSupport.backend
import com.mivero.retrox2.TestSupport.dialog
import com.mivero.retrox2.TestSupport.json
import com.mivero.retrox2.TestSupport.premium
import com.mivero.retrox2.TestSupport.start
import com.mivero.retrox2.TestSupport.tap
import com.mivero.retrox2.TestSupport.waitUntil
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before fun setUp() = backend()

    /**
     * The session is stored before the activity starts, so the screen opens in premium mode.
     */
    private fun main(): MainActivity {
        premium()
        return start(MainActivity::class.java)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.header(id: Int) =
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(id)
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Every child of the chip row is cast to TextView, so a child of another type makes the helper
     * throw.
     */
    private fun MainActivity.chips(id: Int) = findViewById<LinearLayout>(id).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }
    private fun MainActivity.grid(id: Int) = findViewById<GridLayout>(id)

    @Test fun homeShowsThePlanAndTheAccount() {
        val main = main()
        // The banner joins three parts with middle dots, the last being the expiry after Vence.
        // The avatar shows the client name's first letter.
        assertEquals("Plus · Mensual · Vence 2099-12-31 23:59:59", main.text(R.id.txtModeBanner))
        assertTrue(main.shown(R.id.modeBanner))
        assertEquals("PREMIUM", main.header(R.id.txtAccountStatus).text)
        assertEquals("Ana Pérez", main.header(R.id.txtClientName).text)
        assertEquals("Plan: Mensual", main.header(R.id.txtPlanInfo).text)
        assertEquals("Vence: 2099-12-31 23:59:59\nCódigo: 123456", main.header(R.id.txtExpiryInfo).text)
        assertEquals("A", main.header(R.id.txtAvatarLetter).text)
        main.tap(R.id.btnNotifications)
        // The notifications button opens a dialog whose message lists status, client, plan and
        // expiry on separate lines.
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("Premium activo\nCliente: Ana Pérez\nPlan: Mensual\nVence: 2099-12-31 23:59:59", message)
    }

    @Test fun plansAndWebsiteOpenTheBrowser() {
        val main = main()
        main.tap(R.id.btnNotifications)
        // The negative button of the notifications dialog is the plans link.
        dialog().tap(DialogInterface.BUTTON_NEGATIVE)
        val plans = TestSupport.nextStarted(main)!!
        assertEquals(Intent.ACTION_VIEW, plans.action)
        assertEquals("https://tv-provider.example/planes.html", plans.dataString)
        main.tap(R.id.btnAbout)
        // The website button sits inside the About section, so About is opened first.
        main.tap(R.id.btnOpenWebsite)
        assertEquals("https://tv-provider.example", TestSupport.nextStarted(main)!!.dataString)
    }

    @Test fun liveChannelsLoadFilterAndSearch() {
        val main = main()
        main.tap(R.id.btnEnVivo)
        assertTrue(main.shown(R.id.liveMenuContainer))
        waitUntil("channels") { main.grid(R.id.channelsGrid).childCount == 5 }
        assertEquals(3, main.grid(R.id.channelsGrid).columnCount)
        val first = main.grid(R.id.channelsGrid).getChildAt(0)
        assertEquals("Noticias 24", first.findViewById<TextView>(R.id.txtChannelName).text)
        assertEquals(listOf("Todo", "Deportes", "Noticias", "Películas"), main.chips(R.id.categoryChips).map { it.text })
        assertTrue(main.chips(R.id.categoryChips)[0].isSelected)

        main.chips(R.id.categoryChips)[1].performClick()
        // Choosing the sports chip leaves two channels and marks that chip as selected.
        waitUntil("sports") { main.grid(R.id.channelsGrid).childCount == 2 }
        assertTrue(main.chips(R.id.categoryChips)[1].isSelected)
        main.findViewById<EditText>(R.id.edtSearchChannels).setText("mundo")
        // The search applies within the selected category. No sports channel matches, so the grid
        // empties and the no-results text appears.
        waitUntil("no match") { main.text(R.id.txtNoResults) == "No se encontraron canales" }
        assertEquals(0, main.grid(R.id.channelsGrid).childCount)
        main.chips(R.id.categoryChips)[0].performClick()
        waitUntil("search") { main.grid(R.id.channelsGrid).childCount == 1 }
        assertFalse(main.shown(R.id.txtNoResults))
    }

    @Test fun moviesLoadFilterAndSearch() {
        val main = main()
        main.tap(R.id.btnPeliculas)
        assertTrue(main.shown(R.id.moviesMenuContainer))
        waitUntil("movies") { main.grid(R.id.moviesGrid).childCount == 4 }
        assertEquals(listOf("Todos", "Comedia", "Documental", "Drama"), main.chips(R.id.moviesCategoryRow).map { it.text })
        main.chips(R.id.moviesCategoryRow)[3].performClick()
        waitUntil("drama") { main.grid(R.id.moviesGrid).childCount == 2 }
        main.findViewById<EditText>(R.id.edtSearchMovies).setText("PLAYA")
        // Each search is followed by a chip tap to rerun the filter. The uppercase PLAYA still
        // matches one title, so matching ignores case.
        main.chips(R.id.moviesCategoryRow)[0].performClick()
        waitUntil("search") { main.grid(R.id.moviesGrid).childCount == 1 }
        assertEquals("Risas en la playa", main.grid(R.id.moviesGrid).getChildAt(0).findViewById<TextView>(R.id.txtMovieName).text)
        main.findViewById<EditText>(R.id.edtSearchMovies).setText("zzz")
        main.chips(R.id.moviesCategoryRow)[0].performClick()
        // With no match, the empty text names the searched term.
        waitUntil("no match") { main.text(R.id.txtMoviesEmpty) == "No se encontro: zzz" }
    }

    @Test fun emptyCataloguesAndFailuresAreSaid() {
        // Answers are consumed in request order: an empty channel list, then a 500 with a message,
        // then an empty movie list.
        val server = TestSupport.ownBackend(
            json(200, """{"status":"success","canales":[]}"""),
            json(500, """{"status":"error","message":"En mantenimiento"}"""),
            json(200, """{"status":"success","peliculas":[]}"""),
        )
        val main = main()
        main.tap(R.id.btnEnVivo)
        waitUntil("no channels") { main.text(R.id.txtNoResults) == "Sin canales" }
        main.tap(R.id.btnBackFromLive)
        // Opening the live section again requests the channels again, and the message from the 500
        // is shown.
        main.tap(R.id.btnEnVivo)
        waitUntil("failure") { main.text(R.id.txtNoResults) == "En mantenimiento" }
        main.tap(R.id.btnPeliculas)
        waitUntil("no movies") { main.text(R.id.txtMoviesEmpty) == "No hay peliculas" }
        server.shutdown()
    }

    @Test fun sectionsShowAloneAndBackGoesHome() {
        val main = main()
        val sections = mapOf(
            R.id.btnFavoritos to R.id.favoritesMenuContainer, R.id.btnSoporte to R.id.supportMenuContainer,
            R.id.btnAbout to R.id.aboutMenuContainer, R.id.btnAjustes to R.id.settingsMenuContainer,
        )
        // Each section must be the only visible container and the top bar hides while it is open.
        // Back returns to the home menu with the top bar.
        val containers = sections.values + listOf(R.id.mainMenuContainer, R.id.liveMenuContainer, R.id.moviesMenuContainer)
        for ((button, container) in sections) {
            main.tap(button)
            assertEquals(listOf(container), containers.filter { main.shown(it) })
            assertFalse(main.shown(R.id.topBar))
            main.onBackPressedDispatcher.onBackPressed()
            assertEquals(listOf(R.id.mainMenuContainer), containers.filter { main.shown(it) })
            assertTrue(main.shown(R.id.topBar))
        }
        main.tap(R.id.btnSoporte)
        main.tap(R.id.btnBackFromSupport)
        assertTrue(main.shown(R.id.mainMenuContainer))
        // The drawer header also has a button that opens settings.
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.btnDrawerAjustes).performClick()
        assertTrue(main.shown(R.id.settingsMenuContainer))
        main.tap(R.id.btnBackFromSettings)

        // Back on the home menu asks before closing, and the positive button finishes the
        // activity.
        main.onBackPressedDispatcher.onBackPressed()
        val exit = dialog()
        assertEquals("¿Querés cerrar la aplicación?", exit.findViewById<TextView>(android.R.id.message)!!.text)
        exit.tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
        // Series only shows a toast.
        main.tap(R.id.btnSeries)
        assertEquals("Series: próximamente", ShadowToast.getTextOfLatestToast())
    }

    @Test fun devicesListMarksThisPhoneAndClearCacheEmptiesTheCache() {
        // Setting ANDROID_ID makes DeviceHelper.deviceId return this value. Because the devices
        // answer lists that same id, its entry is marked as this phone.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val main = main()
        main.tap(R.id.btnAjustes)
        waitUntil("devices") { main.text(R.id.txtDevicesList).startsWith("Límite") }
        // The list starts with the used and maximum device counts, followed by one bullet per
        // device with its display name and last use.
        assertEquals(
            "Límite: 2 / 2 dispositivos\n\n• Motorola moto g84 (este celular)\n  Último uso: 2026-12-15 21:40:00\n\n" +
                "• tv-5f2e9c\n  Último uso: 2026-12-10 19:05:00",
            main.text(R.id.txtDevicesList),
        )
        val cached = File(main.cacheDir, "posters/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        main.tap(R.id.btnClearCache)
        // Clearing the cache deletes files in nested folders but keeps the cache directory itself.
        assertFalse(cached.exists())
        assertTrue(main.cacheDir.exists())
        assertEquals("Caché eliminada", ShadowToast.getTextOfLatestToast())
    }

    @Test fun devicesFallBackToThisPhoneWithoutTokenOrOnFailure() {
        val server = TestSupport.ownBackend(json(500, """{"status":"error","message":"Caído"}"""))
        val main = main()
        main.tap(R.id.btnAjustes)
        // On a failed request the list falls back to this phone's model and adds the server's
        // message in parentheses.
        waitUntil("failure") { main.text(R.id.txtDevicesList).contains("No se pudo cargar la lista del servidor\n(Caído)") }
        assertTrue(main.text(R.id.txtDevicesList).startsWith("• Este celular: ${DeviceHelper.deviceModel()}"))
        premium(token = "")
        main.tap(R.id.btnBackFromSettings)
        main.tap(R.id.btnAjustes)
        assertTrue(main.text(R.id.txtDevicesList).contains("• Sin sesión activa"))
        // With an empty token no second request is made, and the list says there is no active
        // session.
        assertEquals(1, server.requestCount)
        server.shutdown()
    }

    @Test fun logoutAsksFirstThenClearsTheSession() {
        val main = main()
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.btnDrawerLogout).performClick()
        // Cancelling the logout confirmation keeps the session and opens nothing.
        dialog().tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(SessionManager.isPremium(app))
        assertNull(TestSupport.nextStarted(main))
        main.tap(R.id.btnNotifications)
        // The neutral button of the notifications dialog leads to the same confirmation.
        // Confirming clears the session and opens code entry.
        dialog().tap(DialogInterface.BUTTON_NEUTRAL)
        dialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertFalse(SessionManager.hasStoredSession(app))
        assertOpens(main, LoginCodeActivity::class.java)
        assertTrue(main.isFinishing)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun animatedBackgroundDrawsAndKeepsRedrawingOnceSized() {
        // An unsized view draws nothing, so the sampled pixel stays fully transparent.
        val unsized = AnimatedBgView(app)
        val blank = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        unsized.draw(Canvas(blank))
        assertEquals(0, blank.getPixel(4, 4))

        val main = main()
        val view = (main.findViewById<View>(R.id.main).parent as android.view.ViewGroup).getChildAt(0) as AnimatedBgView
        assertTrue(view.width > 0 && view.height > 0)
        val frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(frame))
        // Once laid out, the view paints opaque pixels: the top byte of the ARGB value is 0xFF.
        assertEquals(0xFF, frame.getPixel(1, 1) ushr 24)
        val first = frame.copy(Bitmap.Config.ARGB_8888, false)
        shadowOf(view).clearWasInvalidated()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Within 100 ms the view invalidates itself again and the next frame differs from the
        // first, so the animation keeps running.
        assertTrue(shadowOf(view).wasInvalidated())
        view.draw(Canvas(frame))
        assertFalse(first.sameAs(frame))
        assertNotEquals(0, frame.getPixel(view.width / 2, view.height / 2))
    }
}
