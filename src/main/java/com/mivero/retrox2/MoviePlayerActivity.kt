/*
 * Plays a movie inside the app from a page or stream URL passed through the extras that intent()
 * sets. startResolve plays URLs that look like direct media at once. Otherwise it asks
 * MovieStreamResolver on an IO thread, and if that yields nothing it loads the page in a hidden
 * WebView. That WebView reports media-like requests and, after the page loads, a script result.
 * The atomic linkCapturado flag lets only the first found URL start ExoPlayer. A timeout shows an
 * error if nothing is found. Callbacks run through the main-thread handler, and the destroyed flag
 * makes them stop doing work once the activity is gone.
 */
package com.mivero.retrox2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Movie playback inside the app (no Chrome / no external players).
 *
 * Hidden WebView "sniffer" captures .m3u8 / .mp4 / media URLs that the
 * external page tries to load, then hands them directly to ExoPlayer.
 */
class MoviePlayerActivity : AppCompatActivity() {

    /**
     * All UI work triggered from WebView worker threads or timers is posted here so it runs on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set first in onDestroy. Every posted runnable, coroutine continuation and WebView callback
     * checks it before touching views or the player.
     */
    private var destroyed = false

    private var playerView: PlayerView? = null
    private var webViewSniffer: WebView? = null
    private var preparingBox: android.widget.LinearLayout? = null
    private var errorBox: android.widget.LinearLayout? = null
    private var imgPreparingPoster: android.widget.ImageView? = null
    private var statusText: TextView? = null
    private var titleText: TextView? = null
    private var errorText: TextView? = null
    private var player: ExoPlayer? = null

    private var originalUrl: String = ""
    /**
     * Atomic because shouldInterceptRequest runs off the main thread. compareAndSet(false, true)
     * lets exactly one capture start playback per resolve attempt.
     */
    private val linkCapturado = AtomicBoolean(false)
    private var dotsStep = 0
    private var dotsRunnable: Runnable? = null

    /**
     * Fires SNIFFER_TIMEOUT_MS after each startResolve. It does nothing if a link was captured or
     * a player exists.
     */
    private val timeoutRunnable = Runnable {
        if (!destroyed && !linkCapturado.get() && player == null) {
            showError("No se detectó el video de este enlace. Probá otra fuente.")
        }
    }

    private val userAgent =
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            setContentView(R.layout.activity_movie_player)
            hideSystemUi()

            playerView = findViewById(R.id.playerView)
            webViewSniffer = findViewById(R.id.webViewSniffer)
            preparingBox = findViewById(R.id.preparingBox)
            errorBox = findViewById(R.id.errorBox)
            statusText = findViewById(R.id.statusText)
            titleText = findViewById(R.id.titleText)
            errorText = findViewById(R.id.errorText)
            imgPreparingPoster = findViewById(R.id.imgPreparingPoster)
            // Trimmed here so the scheme check below and the retry button see the same value.
            originalUrl = (intent.getStringExtra(EXTRA_URL) ?: "").trim()
            titleText?.text = intent.getStringExtra(EXTRA_TITLE) ?: ""

            val posterUrl = intent.getStringExtra(EXTRA_IMG) ?: ""
            if (posterUrl.isNotBlank()) {
                lifecycleScope.launch {
                    val bmp = withContext(Dispatchers.IO) {
                        try { URL(posterUrl).openStream().use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                    }
                    if (bmp != null) imgPreparingPoster?.setImageBitmap(bmp)
                }
            }

            // Retry restarts the whole resolve sequence with the URL from the intent.
            findViewById<Button>(R.id.btnRetry)?.setOnClickListener {
                if (!destroyed) startResolve(originalUrl)
            }
            findViewById<Button>(R.id.btnClose)?.setOnClickListener { finishSafely() }
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { finishSafely() }
            })

        // startsWith("http") accepts both http and https. The check runs after the views are bound
        // so showError has an error box to show.
        if (originalUrl.isBlank() || !originalUrl.startsWith("http")) {
            showError("URL de película inválida")
            return
        }

        setupSnifferSafe()
        startPreparingAnimation()
        startResolve(originalUrl)
        } catch (e: Exception) {
            Log.e(TAG, "onCreate", e)
            finish()
        }
    }

    /**
     * Checked on every resume. An expired service with a stored session replaces the whole task
     * with ExpiredActivity.
     */
    override fun onResume() {
        super.onResume()
        if (SessionManager.isServiceExpired(this) && SessionManager.hasStoredSession(this)) {
            startActivity(Intent(this, ExpiredActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }

    /**
     * Cycles the status text through one, two and three dots every 450 ms: step 0 shows ".", step
     * 2 shows "...", step 3 shows "." again. The loop ends by itself once a link is captured or
     * the activity is destroyed.
     */
    private fun startPreparingAnimation() {
        stopPreparingAnimation()
        dotsStep = 0
        val base = "🎬 Preparando la película"
        dotsRunnable = object : Runnable {
            override fun run() {
                if (destroyed || linkCapturado.get()) return
                val dots = ".".repeat((dotsStep % 3) + 1)
                statusText?.text = base + dots
                dotsStep++
                handler.postDelayed(this, 450)
            }
        }
        // The first frame is shown immediately; later frames reschedule themselves.
        handler.post(dotsRunnable!!)
    }

    private fun stopPreparingAnimation() {
        dotsRunnable?.let { handler.removeCallbacks(it) }
        dotsRunnable = null
    }

    /**
     * Resets state in order: it clears the capture flag so new captures count, drops any old
     * player, shows the preparing box and restarts the timeout.
     */
    private fun startResolve(url: String) {
        if (destroyed) return
        linkCapturado.set(false)
        releasePlayer()
        playerView?.visibility = View.GONE
        errorBox?.visibility = View.GONE
        preparingBox?.visibility = View.VISIBLE
        startPreparingAnimation()
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, SNIFFER_TIMEOUT_MS)

        val lower = url.lowercase(Locale.ROOT)
        // Direct media — play immediately
        if (lower.contains(".m3u8") || (lower.contains(".mp4") && !lower.contains("/e/"))) {
            // The stream URL doubles as its own Referer here.
            startExoPlayer(url, url)
            return
        }

        lifecycleScope.launch {
            // A resolver exception is logged and treated like no result, so the WebView fallback
            // still runs.
            val resolved = try {
                withContext(Dispatchers.IO) {
                    MovieStreamResolver.resolve(url, url)
                }
            } catch (e: Exception) {
                Log.e(TAG, "resolver", e)
                null
            }
            // The activity may have been destroyed while the resolver ran.
            if (destroyed) return@launch
            // Plays the resolver's streamUrl only if no other capture has already claimed the
            // flag.
            if (resolved != null && linkCapturado.compareAndSet(false, true)) {
                startExoPlayer(resolved.streamUrl, url)
                return@launch
            }
            if (!linkCapturado.get()) {
                statusText?.text = "🔗 Analizando enlace embebido…"
                try {
                    webViewSniffer?.stopLoading()
                    webViewSniffer?.loadUrl(url)
                } catch (e: Exception) {
                    Log.e(TAG, "webview", e)
                    showError("No se pudo cargar el enlace embebido")
                }
            }
        }
    }

    /**
     * Configures the hidden WebView for sniffing. JavaScript and DOM storage let the page's player
     * scripts run and request media, cookies including third-party ones are accepted, and images
     * are not loaded. A setup failure is only logged.
     */
    private fun setupSnifferSafe() {
        val wv = webViewSniffer ?: return
        try {
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                userAgentString = this@MoviePlayerActivity.userAgent
                blockNetworkImage = true
                loadsImagesAutomatically = false
            }
            wv.setBackgroundColor(Color.BLACK)
            wv.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    try {
                        // A request without a URL gets the default handling.
                        val reqUrl = request?.url?.toString() ?: return super.shouldInterceptRequest(view, request)
                        val lower = reqUrl.lowercase(Locale.ROOT)
                        // Any request whose lowercased URL contains one of these fragments gets an
                        // empty text/plain response with no body.
                        val block = listOf(
                            "doubleclick", "googlesyndication", "adservice", "adsystem",
                            "taboola", "outbrain", "prebid", "adnxs", "facebook.com/tr"
                        )
                        if (block.any { lower.contains(it) }) {
                            return WebResourceResponse("text/plain", "utf-8", null)
                        }
                        // A media-like URL is captured, but the request is still handed on below
                        // so the page keeps loading until captureAndPlay stops it.
                        if (isLikelyMediaUrl(lower) && reqUrl.startsWith("http")) {
                            captureAndPlay(reqUrl)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "intercept", e)
                    }
                    return try {
                        super.shouldInterceptRequest(view, request)
                    } catch (_: Exception) {
                        null
                    }
                }

                // Fallback when no request matched: after each page load the page script searches
                // the HTML, and then the first video element, for a media link.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (destroyed || linkCapturado.get()) return
                    try {
                        view?.evaluateJavascript(
                        SNIFF_JS
                        ) { raw ->
                            val u = raw?.trim()?.trim('"')?.replace("\\/", "/")?.replace("\\u0026", "&") ?: ""
                            if (u.startsWith("http")) captureAndPlay(u)
                        }
                    } catch (_: Exception) { }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "setupSniffer", e)
        }
    }

    /**
     * Takes an already lowercased URL, and the first matching rule wins. Example: a URL containing
     * "playlist.js" fails the playlist rule, but one that also contains "m3u8" passes on the first
     * check.
     */
    private fun isLikelyMediaUrl(lower: String): Boolean {
        if (lower.contains("m3u8")) return true
        if (lower.contains(".mp4") && !lower.contains("/e/")) return true
        if (lower.contains(".mpd") || lower.contains("manifest")) return true
        if (lower.contains("pass_md5")) return true
        if (lower.contains("playlist") && !lower.contains(".js")) return true
        if (lower.contains("/hls/")) return true
        return false
    }

    /**
     * May be called from a WebView worker thread. The flag is claimed there so later matches are
     * dropped at once, and playback is then posted to the main thread.
     */
    private fun captureAndPlay(streamUrl: String) {
        if (destroyed) return
        if (!linkCapturado.compareAndSet(false, true)) return
        handler.post {
            if (destroyed) return@post
            // Stops the page so it makes no further requests once a stream is chosen.
            try { webViewSniffer?.stopLoading() } catch (_: Exception) {}
            // Uses the page URL as Referer, because the stream was requested from that page.
            startExoPlayer(streamUrl, originalUrl)
        }
    }

    /**
     * Also called directly from startResolve without claiming the flag, so it sets the flag itself
     * to end the dots loop and disarm the timeout.
     */
    private fun startExoPlayer(streamUrl: String, referer: String) {
        if (destroyed) return
        try {
            stopPreparingAnimation()
            handler.removeCallbacks(timeoutRunnable)
            linkCapturado.set(true)
            preparingBox?.visibility = View.GONE
            errorBox?.visibility = View.GONE
            playerView?.visibility = View.VISIBLE

            releasePlayer()

            // Every request from this player sends the given Referer, an Origin derived from it
            // and a permissive Accept header, and follows redirects between http and https.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(
                    mapOf(
                        "Referer" to referer,
                        "Origin" to tryOrigin(referer),
                        "Accept" to "*/*"
                    )
                )

            // A new player is built for each stream; the previous one was released just above.
            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .build()

            playerView?.player = player
            player?.addListener(object : Player.Listener {
                // Any playback failure swaps to the error box, where Retry starts the resolve
                // again.
                override fun onPlayerError(error: PlaybackException) {
                    showError("No se pudo reproducir este stream. Probá otra fuente.")
                }
            })

            player?.setMediaItem(MediaItem.fromUri(streamUrl))
            player?.prepare()
            player?.playWhenReady = true
        } catch (e: Exception) {
            Log.e(TAG, "exo", e)
            showError("Error al iniciar reproducción")
        }
    }

    private fun tryOrigin(url: String): String {
        return try {
            val u = java.net.URI(url)
            "${u.scheme}://${u.host}"
        } catch (_: Exception) {
            url
        }
    }

    /**
     * Posts to the main thread so the timeout, the player listener and coroutines can all call it.
     * It also stops the sniffer page.
     */
    private fun showError(msg: String) {
        if (destroyed) return
        handler.post {
            if (destroyed) return@post
            stopPreparingAnimation()
            handler.removeCallbacks(timeoutRunnable)
            preparingBox?.visibility = View.GONE
            playerView?.visibility = View.GONE
            errorBox?.visibility = View.VISIBLE
            errorText?.text = msg
            try { webViewSniffer?.stopLoading() } catch (_: Exception) {}
        }
    }

    /**
     * Detaches the view before releasing the player. The field is cleared even if release throws,
     * so repeated calls stay harmless.
     */
    private fun releasePlayer() {
        try {
            playerView?.player = null
            player?.release()
        } catch (_: Exception) {}
        player = null
    }

    private fun finishSafely() {
        releasePlayer()
        finish()
    }

    /**
     * Hides the status and navigation bars; a swipe shows them briefly.
     */
    private fun hideSystemUi() {
        try {
            val c = WindowInsetsControllerCompat(window, window.decorView)
            c.hide(WindowInsetsCompat.Type.systemBars())
            c.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } catch (_: Exception) {}
    }

    /**
     * Re-hides the bars each time the window regains focus, since they can reappear while focus is
     * elsewhere.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    /**
     * Only pauses; the player is kept until onDestroy.
     */
    override fun onStop() {
        super.onStop()
        try { player?.pause() } catch (_: Exception) {}
    }

    /**
     * The flag is set before cleanup so pending handler posts and coroutine resumptions do no
     * work.
     */
    override fun onDestroy() {
        destroyed = true
        stopPreparingAnimation()
        handler.removeCallbacks(timeoutRunnable)
        releasePlayer()
        try {
            webViewSniffer?.stopLoading()
            // The WebView is destroyed and its field nulled so later callbacks find nothing to
            // drive.
            webViewSniffer?.destroy()
        } catch (_: Exception) {}
        webViewSniffer = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MoviePlayer"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_IMG = "extra_img"
        /**
         * How long, in milliseconds, the resolver and sniffer get before the error is shown: 28
         * seconds.
         */
        private const val SNIFFER_TIMEOUT_MS = 28_000L

        /**
         * Builds the launch intent. A null title or poster is stored as a null extra and read back
         * as an empty string in onCreate.
         */
        fun intent(context: android.content.Context, url: String, title: String? = null, img: String? = null) =
            android.content.Intent(context, MoviePlayerActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_IMG, img)
    }
}

// JS that looks for an m3u8/mp4 link in the page, or the src of the first <video>.
private const val SNIFF_JS = """
(function(){
  try {
    var html = document.documentElement ? document.documentElement.innerHTML : '';
    var re = /https?:\/\/[^"'\s<>]+\.(m3u8|mp4)[^"'\s<>]*/gi;
    var m = html.match(re);
    if (m && m.length) return m[0];
    var vids = document.getElementsByTagName('video');
    if (vids.length && vids[0].src) return vids[0].src;
  } catch (e) {}
  return '';

})();
"""
