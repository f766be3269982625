/*
 * Plays a live channel full-screen in landscape with ExoPlayer, over a horizontal strip of every
 * channel in ChannelSession that lets the user switch channels. Callers launch it through start,
 * which packs the title, URL and id into extras; onCreate reads them, builds the strip and creates
 * the first player. Each channel switch and each playback failure goes through initPlayer, which
 * releases the previous player, so only one exists at a time. The title and strip are hidden by
 * one delayed runnable on the main looper, which each interaction reschedules. onStart sends the
 * user to ExpiredActivity when the session check fails.
 */
package com.mivero.retrox2

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_ID = "extra_id"
        /**
         * Milliseconds without interaction before the title and strip hide; scheduleHide restarts
         * this count.
         */
        private const val AUTO_HIDE_MS = 15_000L

        /**
         * Sent as the User-Agent on every HTTP request the player makes, through httpFactory in
         * initPlayer.
         */
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        /**
         * The default -1 means no id; buildStrip only matches by id when it is above 0, otherwise
         * it falls back to the title or ChannelSession.currentIndex.
         */
        fun start(context: Context, title: String, url: String, channelId: Int = -1) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java).apply {
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_URL, url)
                    putExtra(EXTRA_ID, channelId)
                }
            )
        }
    }

    private lateinit var playerView: PlayerView
    private lateinit var bottomStrip: View
    private lateinit var txtTitle: TextView
    private lateinit var stripChannels: LinearLayout
    private lateinit var hsvChannels: HorizontalScrollView
    /**
     * Null whenever no player is held; releasePlayer resets it, and the lifecycle callbacks use
     * safe calls.
     */
    private var player: ExoPlayer? = null

    private var currentTitle: String = "Canal"
    private var currentUrl: String = ""
    private var currentId: Int = -1
    private var uiVisible: Boolean = false

    /**
     * The single hideRunnable instance is what lets removeCallbacks cancel a pending hide; the
     * main looper keeps view changes on the UI thread.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideChrome() }

    /**
     * Index into urlCandidates that the error listener advances: with three URLs, a failure moves
     * it to 1, a second to 2, and a third only shows the final toast.
     */
    private var urlIndex = 0
    private var urlCandidates: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        bottomStrip = findViewById(R.id.bottomStrip)
        txtTitle = findViewById(R.id.txtPlayerTitle)
        stripChannels = findViewById(R.id.stripChannels)
        hsvChannels = findViewById(R.id.hsvChannels)

        // Missing extras give the title "Canal", an empty URL and id -1.
        currentTitle = intent.getStringExtra(EXTRA_TITLE) ?: "Canal"
        currentUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        currentId = intent.getIntExtra(EXTRA_ID, -1)
        txtTitle.text = currentTitle

        // Tap en el video: muestra / oculta lista + título
        findViewById<View>(R.id.touchLayer).setOnClickListener {
            if (uiVisible) hideChrome() else showChrome()
        }

        // Cualquier arrastre en la lista reinicia el temporizador de auto-ocultado
        hsvChannels.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                scheduleHide()
            }
            false
        }

        // Runs after the current fields are set, because it uses them to mark the selected item.
        buildStrip()

        // A blank URL creates no player, leaving only the strip; the single intent URL gives the
        // first channel no fallback.
        if (currentUrl.isNotBlank()) {
            urlCandidates = listOf(currentUrl)
            urlIndex = 0
            initPlayer(currentUrl)
        }

        hideSystemUi()
        showChrome()
    }

    // ─── Barra inferior: todos los canales, deslizado horizontal ─────────────────

    private fun buildStrip() {
        // Clearing first keeps a repeated call from duplicating items; an empty session leaves the
        // strip empty.
        stripChannels.removeAllViews()
        val list = ChannelSession.all
        if (list.isEmpty()) return

        val inflater = layoutInflater
        list.forEachIndexed { index, ch ->
            val v = inflater.inflate(R.layout.item_channel_strip, stripChannels, false)
            val txtName = v.findViewById<TextView>(R.id.txtStripName)
            val imgLogo = v.findViewById<ImageView>(R.id.imgStripLogo)
            txtName.text = ch.nombre ?: "Canal"

            // Any of the three tests marks the item, so several items can be selected, for example
            // two channels that share a nombre.
            val isCurrent = (currentId > 0 && ch.id == currentId)
                    || ch.nombre == currentTitle
                    || index == ChannelSession.currentIndex
            v.isSelected = isCurrent

            // Logo: empezamos con el ícono de TV y, si hay logoUrl, lo cargamos luego.
            imgLogo.setImageResource(R.drawable.ic_tv)
            val logoUrl = ch.logo
            if (!logoUrl.isNullOrBlank()) {
                // The download and decode run on IO; setImageBitmap runs back on the main thread.
                // A failed download or a stream BitmapFactory cannot decode leaves ic_tv in place.
                lifecycleScope.launch {
                    val bmp = withContext(Dispatchers.IO) {
                        try {
                            URL(logoUrl).openStream().use { BitmapFactory.decodeStream(it) }
                        } catch (_: Exception) {
                            null
                        }
                    }
                    if (bmp != null) imgLogo.setImageBitmap(bmp)
                }
            }

            v.setOnClickListener {
                scheduleHide()
                switchTo(ch, index)
            }
            stripChannels.addView(v)

            if (isCurrent) {
                // Posting waits for layout so v.left is measured; the item is scrolled to 40 px
                // from the left edge, and a left of 30 gives -10, clamped to 0.
                v.post { hsvChannels.smoothScrollTo((v.left - 40).coerceAtLeast(0), 0) }
            }
        }
    }

    private fun switchTo(ch: ChannelItem, index: Int) {
        val urls = ch.allPlayUrls()
        // A channel without URLs only shows a toast; playback and the current fields stay
        // unchanged.
        if (urls.isEmpty()) {
            Toast.makeText(this, "Canal sin señal", Toast.LENGTH_SHORT).show()
            return
        }
        currentTitle = ch.nombre ?: "Canal"
        currentUrl = urls.first()
        currentId = ch.id
        ChannelSession.currentIndex = index

        txtTitle.text = currentTitle

        // Resaltar el nuevo seleccionado
        for (i in 0 until stripChannels.childCount) {
            // Child i is channel i because buildStrip adds views in list order, so the index
            // selects the right view.
            stripChannels.getChildAt(i).isSelected = (i == index)
        }

        // A new channel restarts the fallback from its first URL.
        urlCandidates = urls
        urlIndex = 0
        initPlayer(urls[0])
        showChrome()
    }

    // ─── Reproductor ─────────────────────────────────────────────────────────────

    private fun initPlayer(url: String) {
        // Releasing first stops the old player and its listener before the new one starts.
        releasePlayer()

        // Allows redirects between http and https, keeps POST on 302 redirects, and waits 20 s to
        // connect and 25 s per read.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(25_000)
            .setKeepPostFor302Redirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory)

        // PREFER puts extension renderers ahead of the built-in ones when they are available.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().also { exo ->
                player = exo
                playerView.player = exo
                playerView.useController = false  // sin barra de botones predeterminada

                exo.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // Only the next candidate is tried; once urlIndex reaches the last entry,
                        // errors just show a toast.
                        if (urlIndex + 1 < urlCandidates.size) {
                            urlIndex++
                            val next = urlCandidates[urlIndex]
                            Toast.makeText(this@PlayerActivity, "Probando otra señal…", Toast.LENGTH_SHORT).show()
                            initPlayer(next)
                        } else {
                            Toast.makeText(this@PlayerActivity, "No se pudo reproducir este canal", Toast.LENGTH_SHORT).show()
                        }
                    }
                })

                // Playback starts as soon as preparation finishes.
                exo.setMediaItem(buildMediaItem(url))
                exo.prepare()
                exo.playWhenReady = true
            }
    }

    private fun buildMediaItem(url: String): MediaItem {
        val lower = url.lowercase()
        val builder = MediaItem.Builder().setUri(url)
        when {
            lower.contains(".m3u8") || lower.contains("/hls") || lower.contains("format=m3u8") ->
                builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            lower.contains(".mpd") ->
                builder.setMimeType(MimeTypes.APPLICATION_MPD)
            lower.contains(".mp4") && !lower.contains("m3u8") ->
                builder.setMimeType(MimeTypes.VIDEO_MP4)
            lower.startsWith("rtmp://") -> { /* se deja sin tipo MIME explícito */ }
        }
        return builder.build()
    }

    // ─── Auto-ocultado de la interfaz ────────────────────────────────────────────

    private fun showChrome() {
        uiVisible = true
        bottomStrip.visibility = View.VISIBLE
        txtTitle.visibility = View.VISIBLE
        // Each show restarts the auto-hide countdown.
        scheduleHide()
    }

    private fun hideChrome() {
        uiVisible = false
        bottomStrip.visibility = View.GONE
        txtTitle.visibility = View.GONE
        // Cancels any pending hide so a later show starts a full new delay.
        hideHandler.removeCallbacks(hideRunnable)
    }

    private fun scheduleHide() {
        // Removing before posting keeps at most one hide pending, always AUTO_HIDE_MS from the
        // latest call.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, AUTO_HIDE_MS)
    }

    // ─── Pantalla completa ───────────────────────────────────────────────────────

    private fun hideSystemUi() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars can be revealed briefly by a swipe and then hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ─── Ciclo de vida ───────────────────────────────────────────────────────────

    private fun releasePlayer() {
        // Detaching the view before release keeps it from holding a released player.
        playerView.player = null
        player?.release()
        player = null
    }

    override fun onStart() {
        super.onStart()
        // Both checks must hold; the cleared task keeps back navigation from returning here, and
        // the return skips resuming playback.
        if (SessionManager.isServiceExpired(this) && SessionManager.hasStoredSession(this)) {
            releasePlayer()
            Intent(this, ExpiredActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }.also { startActivity(it) }
            finish()
            return
        }
        // Resumes the playback that onStop paused.
        player?.play()
    }

    override fun onStop() {
        player?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        hideHandler.removeCallbacks(hideRunnable)
        releasePlayer()
        // Restores portrait after the landscape lock set in onCreate.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onDestroy()
    }
}
