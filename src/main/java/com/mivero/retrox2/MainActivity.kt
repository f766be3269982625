/*
 * Main screen activity for a premium account. It sends users without a usable premium session to
 * LoginCodeActivity, then switches between several menu containers that all live in one layout. It
 * loads live channels through ChannelLoader and movies through MovieLoader, and it fills the
 * drawer header with account data from SessionManager. When the plan expires it shows a blocking
 * dialog and can try to renew. onCreate must bind the lateinit views before any setup call runs,
 * because showOnly, applyModeTheme and the back handler read them. The current filters (channel
 * query, channel category and movie category) are kept in fields so that each reload reuses them.
 */
package com.mivero.retrox2

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView

import java.io.File

import kotlinx.coroutines.launch

/**
 * Activity that holds all the menu screens and swaps them by visibility instead of navigating to
 * other activities.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var mainRoot: View
    private lateinit var topBar: View
    private lateinit var mainMenuContainer: View
    private lateinit var liveMenuContainer: View
    private lateinit var favoritesMenuContainer: View
    private lateinit var supportMenuContainer: View
    private lateinit var settingsMenuContainer: View
    private lateinit var aboutMenuContainer: View
    private lateinit var moviesMenuContainer: View

    /**
     * The banner and the grid views are nullable and are reached with safe calls, so a layout
     * without them is tolerated.
     */
    private var modeBanner: View? = null

    private var txtModeBanner: TextView? = null
    private var btnBannerAction: MaterialButton? = null
    private var channelsGrid: GridLayout? = null
    private var txtNoResults: TextView? = null

    private var edtSearchChannels: EditText? = null
    private var player: ExoPlayer? = null
    /**
     * Default movie category passed to MovieLoader; a chip tap replaces it and reloads the movies.
     */
    private var selectedMovieCategory = "Todos"
    /**
     * Trimmed text of the channel search box, saved on every edit and sent to ChannelLoader on
     * each live reload.
     */
    private var lastQuery = ""
    private var selectedCategory = "Todo"
    /**
     * Guard that stops the expiry dialog from stacking when onResume, the periodic check and a
     * failed renewal all ask for it.
     */
    private var expiredDialogShowing = false
    private val expiryCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Periodic premium check. While the session is premium it reschedules itself every 30 s. Once
     * premium is lost it stops rescheduling and shows the expiry dialog. It is first posted after
     * a successful renewal.
     */
    private val expiryCheckRunnable = object : Runnable {
        override fun run() {
            if (!SessionManager.isPremium(this@MainActivity)) {
                showExpiredDialog()
            } else {
                expiryCheckHandler.postDelayed(this, 30_000L)
            }
        }
    }
    private var txtAccountStatus: TextView? = null
    private var txtClientName: TextView? = null
    private var txtPlanInfo: TextView? = null
    private var txtExpiryInfo: TextView? = null
    private var btnDrawerActivate: MaterialButton? = null
    private var btnDrawerLogout: MaterialButton? = null

    private lateinit var playerContainer: View
    private lateinit var playerView: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Only a stored session that has expired and is not premium passes through: the activity
        // then stays open and applyModeTheme shows the expiry dialog. Any other non-premium state
        // goes to login.
        if ((!SessionManager.isServiceExpired(this) || !SessionManager.hasStoredSession(this)) &&
            !SessionManager.isPremium(this)
        ) {
            startActivity(
                android.content.Intent(this, LoginCodeActivity::class.java).apply {
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from login
                    // cannot return to this screen.
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                },
            )
            // Returning here skips the view binding below. finishing inside onCreate leads to
            // onDestroy without onResume, so the unbound lateinit views are never read.
            finish()
            return
        }

        drawerLayout = findViewById(R.id.drawer_layout)
        mainRoot = findViewById(R.id.main)
        topBar = findViewById(R.id.topBar)
        mainMenuContainer = findViewById(R.id.mainMenuContainer)
        liveMenuContainer = findViewById(R.id.liveMenuContainer)
        favoritesMenuContainer = findViewById(R.id.favoritesMenuContainer)
        supportMenuContainer = findViewById(R.id.supportMenuContainer)
        settingsMenuContainer = findViewById(R.id.settingsMenuContainer)
        aboutMenuContainer = findViewById(R.id.aboutMenuContainer)
        moviesMenuContainer = findViewById(R.id.moviesMenuContainer)
        modeBanner = findViewById(R.id.modeBanner)
        txtModeBanner = findViewById(R.id.txtModeBanner)
        btnBannerAction = findViewById(R.id.btnBannerAction)
        channelsGrid = findViewById(R.id.channelsGrid)
        txtNoResults = findViewById(R.id.txtNoResults)

        edtSearchChannels = findViewById(R.id.edtSearchChannels)

        playerContainer = findViewById(R.id.playerContainer)
        playerView = findViewById(R.id.playerView)

        // The order matters: setupProfileHeader binds the header text views before applyModeTheme
        // fills them through refreshAccountUi.
        setupProfileHeader()
        setupNotifications()
        setupNavigation()
        setupBackNavigation()
        setupSearch()
        setupBanner()
        applyModeTheme()
        setupPlayerButtons()

        // Edge-to-edge drawing puts content under the system bars, so the root is padded by the
        // bar insets to keep it visible.
        ViewCompat.setOnApplyWindowInsetsListener(mainRoot) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    /**
     * Re-checks premium on each return to the screen, for example after time has passed in
     * PlayerActivity, so an expiry is caught without a restart.
     */
    override fun onResume() {
        super.onResume()
        applyModeTheme()
    }

    private fun isPremium(): Boolean = SessionManager.isPremium(this)

    /**
     * For a premium session, refreshes the banner and the drawer header; otherwise it shows the
     * expiry dialog and changes nothing else.
     */
    private fun applyModeTheme() {
        if (!SessionManager.isPremium(this)) {
            showExpiredDialog()
            return
        }

        mainRoot.setBackgroundColor(Color.TRANSPARENT)
        modeBanner?.setBackgroundResource(R.drawable.banner_premium_bg)
        // isInitialized protects against reading the lateinit container before onCreate assigns
        // it. The banner is shown only on the home menu.
        val showBanner = this::mainMenuContainer.isInitialized &&
            mainMenuContainer.visibility == View.VISIBLE
        modeBanner?.visibility = if (showBanner) View.VISIBLE else View.GONE

        val plan = SessionManager.planName(this) ?: "Activo"
        val expires = SessionManager.serviceExpiresAt(this) ?: "—"
        // With no plan name and no expiry date stored, this reads "Plus · Activo · Vence —".
        txtModeBanner?.text = "Plus · $plan · Vence $expires"
        btnBannerAction?.text = "Cuenta"
        btnBannerAction?.visibility = if (showBanner) View.VISIBLE else View.GONE
        refreshAccountUi()
        stretchDrawerHeader()
    }

    /**
     * Makes the drawer header fill the whole NavigationView and turns off scrolling and overscroll
     * glow on its inner list. Every failure is swallowed, so layout changes cannot crash the
     * screen.
     */
    private fun stretchDrawerHeader() {
        try {
            val navView = findViewById<NavigationView>(R.id.nav_view)
            navView.isVerticalScrollBarEnabled = false
            navView.overScrollMode = View.OVER_SCROLL_NEVER

            try {
                // The NavigationView's first child is its menu list, which may be a ScrollView or
                // a RecyclerView, so both cases are handled.
                val menu = navView.getChildAt(0)
                if (menu is ScrollView) {
                    menu.isVerticalScrollBarEnabled = false
                    menu.overScrollMode = View.OVER_SCROLL_NEVER
                }
                if (menu is RecyclerView) {
                    menu.isNestedScrollingEnabled = false
                    menu.overScrollMode = View.OVER_SCROLL_NEVER
                }
            } catch (_: Exception) {
                // ignore
            }

            // Posted because the view height is still 0 before layout. For example, if the view is
            // 1800 px tall and the header is 600 px, the header is set to 1800 px.
            navView.post {
                val header = navView.getHeaderView(0) ?: return@post
                val h = navView.height
                if (h <= 0) return@post
                val lp = header.layoutParams ?: return@post
                if (lp.height != h) {
                    lp.height = h
                    header.layoutParams = lp
                }
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * The banner's "Cuenta" button opens the drawer, which shows the account header.
     */
    private fun setupBanner() {
        btnBannerAction?.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Binds the header's account views and wires its buttons. Each drawer shortcut closes the
     * drawer first and then swaps the visible container.
     */
    private fun setupProfileHeader() {
        val navView = findViewById<NavigationView>(R.id.nav_view)
        val header = navView.getHeaderView(0)
        stretchDrawerHeader()
        txtAccountStatus = header.findViewById(R.id.txtAccountStatus)
        txtClientName = header.findViewById(R.id.txtClientName)
        txtPlanInfo = header.findViewById(R.id.txtPlanInfo)
        txtExpiryInfo = header.findViewById(R.id.txtExpiryInfo)
        btnDrawerActivate = header.findViewById(R.id.btnDrawerActivate)
        btnDrawerLogout = header.findViewById(R.id.btnDrawerLogout)

        btnDrawerActivate?.visibility = View.GONE
        header.findViewById<View?>(R.id.btnDrawerSoporte)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            showOnly(supportMenuContainer)
        }
        header.findViewById<View?>(R.id.btnDrawerAjustes)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            showOnly(settingsMenuContainer)
            // The settings screen shows the device list, so it is loaded each time settings is
            // opened.
            loadDevicesInfo()
        }
        header.findViewById<View?>(R.id.btnDrawerAbout)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            showOnly(aboutMenuContainer)
        }
        btnDrawerLogout?.setOnClickListener {
            // The logout navigation is passed as a lambda to PremiumUi.confirmLogoutPremium, which
            // decides when to run it.
            PremiumUi.confirmLogoutPremium(this) {
                startActivity(
                    android.content.Intent(this, LoginCodeActivity::class.java).apply {
                        flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    },
                )
                finish()
            }
        }
    }

    /**
     * Copies the stored session values into the header, using "—" for any missing one. It is
     * called by applyModeTheme and each time the menu button opens the drawer.
     */
    private fun refreshAccountUi() {
        txtAccountStatus?.text = "PREMIUM"
        updateAvatarLetter(SessionManager.clientName(this))
        txtClientName?.text = SessionManager.clientName(this) ?: "Cliente Premium"
        txtPlanInfo?.text = "Plan: ${SessionManager.planName(this) ?: "—"}"
        val exp = SessionManager.serviceExpiresAt(this) ?: "—"
        val code = SessionManager.activationCode(this) ?: "—"
        txtExpiryInfo?.text = "Vence: $exp\nCódigo: $code"
        btnDrawerActivate?.visibility = View.GONE
        btnDrawerLogout?.visibility = View.VISIBLE
    }

    /**
     * The bell button opens an account dialog. It has three actions: accept, log out after
     * confirmation, and open the plans web page.
     */
    private fun setupNotifications() {
        val btn = findViewById<ImageButton>(R.id.btnNotifications)
        btn.setOnClickListener {
            isPremium()
            val name = SessionManager.clientName(this) ?: "—"
            val plan = SessionManager.planName(this) ?: "—"
            val vence = SessionManager.serviceExpiresAt(this) ?: "—"
            MaterialAlertDialogBuilder(this)
                .setTitle("Cuenta")
                .setMessage("Premium activo\nCliente: $name\nPlan: $plan\nVence: $vence")
                .setPositiveButton("Aceptar", null)
                .setNeutralButton("Cerrar sesión") { _, _ ->
                    PremiumUi.confirmLogoutPremium(this) {
                        startActivity(
                            android.content.Intent(this, LoginCodeActivity::class.java).apply {
                                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                            },
                        )
                        finish()
                    }
                }
                .setNegativeButton("Planes") { _, _ ->
                    try {
                        // Opening a browser can fail when no app handles the link; the error is
                        // swallowed and the dialog just closes.
                        startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://tv-provider.example/planes.html"),
                            ),
                        )
                    } catch (_: Exception) {
                        // ignore
                    }
                }
                .show()
        }
    }

    /**
     * Makes exactly the target container visible and hides the other six. The top bar and banner
     * are shown only on the home menu.
     */
    private fun showOnly(target: View) {
        listOf(
            mainMenuContainer,
            liveMenuContainer,
            favoritesMenuContainer,
            supportMenuContainer,
            settingsMenuContainer,
            aboutMenuContainer,
            moviesMenuContainer,
        ).forEach { it.visibility = if (it == target) View.VISIBLE else View.GONE }
        topBar.visibility = if (target == mainMenuContainer) View.VISIBLE else View.GONE
        modeBanner?.visibility = if (target == mainMenuContainer) View.VISIBLE else View.GONE
    }

    /**
     * Returns to the home menu and locks the screen to portrait.
     */
    private fun goHome() {
        showOnly(mainMenuContainer)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * The dialog cannot be cancelled, so the user must choose Renovar or Salir. The flag is
     * cleared inside each button so a later call can show the dialog again.
     */
    private fun showExpiredDialog() {
        if (expiredDialogShowing || isFinishing) return
        expiredDialogShowing = true
        try {
            modeBanner?.visibility = View.GONE
        } catch (_: Exception) {
            // ignore
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Servicio vencido")
            .setMessage("Tu plan de RTV PLUS finalizó.\n\nRenová tu servicio y tocá Renovar servicio para comprobar el código, o salí de la app.")
            .setCancelable(false)
            .setPositiveButton("Renovar servicio") { _, _ ->
                expiredDialogShowing = false
                renewService()
            }
            .setNegativeButton("Salir") { _, _ ->
                expiredDialogShowing = false
                // Salir removes the premium state and closes every activity of the task.
                SessionManager.clearPremium(this)
                finishAffinity()
            }
            .show()
    }

    /**
     * Renews by sending the stored activation code again. If there is no code, there is nothing to
     * check, so it goes to login instead.
     */
    private fun renewService() {
        val code = SessionManager.activationCode(this)
        if (code.isNullOrBlank()) {
            startActivity(
                android.content.Intent(this, LoginCodeActivity::class.java).apply {
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                },
            )
            finish()
            return
        }
        Toast.makeText(this, "Comprobando renovación…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val repo = RetroxRepository(this@MainActivity)
            // Runs in lifecycleScope, so the Toasts and view changes in the callbacks run on the
            // main thread and stop if the activity is destroyed.
            repo.activateCode(code)
                .onSuccess {
                    Toast.makeText(this@MainActivity, "¡Servicio renovado!", Toast.LENGTH_LONG).show()
                    expiredDialogShowing = false
                    // applyModeTheme checks premium again here; if the stored state is still not
                    // premium, the expiry dialog comes back.
                    applyModeTheme()
                    goHome()
                    // Restarts the 30 s expiry checks that stopped when the runnable found the
                    // session expired.
                    expiryCheckHandler.postDelayed(expiryCheckRunnable, 30_000L)
                }
                .onFailure { err ->
                    Toast.makeText(
                        this@MainActivity,
                        err.message ?: "Aún no está renovado. Intentá más tarde.",
                        Toast.LENGTH_LONG,
                    ).show()
                    // Vuelve a mostrar el diálogo de servicio vencido
                    showExpiredDialog()
                }
        }
    }

    /**
     * Returns true for a premium session. Otherwise it replaces the task with LoginCodeActivity
     * and returns false, so the caller must stop.
     */
    private fun requirePremiumOrPrompt(): Boolean {
        if (isPremium()) return true
        startActivity(
            android.content.Intent(this, LoginCodeActivity::class.java).apply {
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
        )
        finish()
        return false
    }

    /**
     * Reads the movie search text again on every call. Picking a category stores it and calls this
     * method again, which redraws the grid and the category row.
     */
    private fun openMoviesAndLoad() {
        showOnly(moviesMenuContainer)
        topBar.visibility = View.GONE

        val grid = findViewById<GridLayout>(R.id.moviesGrid)
        val empty = findViewById<TextView>(R.id.txtMoviesEmpty)
        val categoriesRow = findViewById<LinearLayout>(R.id.moviesCategoryRow)
        val search = findViewById<EditText?>(R.id.edtSearchMovies)
        val q = search?.text?.toString()?.trim().orEmpty()

        MovieLoader.load(
            activity = this,
            grid = grid,
            emptyView = empty,
            categoryRow = categoriesRow,
            searchQuery = q,
            selectedCategory = selectedMovieCategory,
            onCategorySelected = { cat ->
                selectedMovieCategory = cat
                openMoviesAndLoad()
            },
            onMovieClick = { movie ->
                startActivity(MovieDetailActivity.intent(this, movie))
            },
        )
    }

    /**
     * Binds the channel grid with the saved query and category. ChannelLoader reports the
     * available categories back through onCategories, which redraws the chips.
     */
    private fun openLiveAndLoadChannels() {
        showOnly(liveMenuContainer)
        // En vivo: siempre portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val grid = channelsGrid ?: return
        ChannelLoader.bind(
            activity = this,
            grid = grid,
            emptyView = txtNoResults,
            searchQuery = lastQuery,
            category = selectedCategory,
            onCategories = { cats -> renderCategoryChips(cats) },
            onChannelClick = { channel ->
                val url = channel.playUrl()
                if (url.isNullOrBlank()) {
                    Toast.makeText(this, "Canal sin URL", Toast.LENGTH_SHORT).show()
                } else {
                    // A negative index from ChannelSession.indexOf is clamped to 0, so the player
                    // starts at the first channel instead of an invalid position.
                    ChannelSession.currentIndex = ChannelSession.indexOf(channel).coerceAtLeast(0)
                    PlayerActivity.start(this, channel.nombre ?: "Canal", url, channel.id)
                }
            },
        )
    }

    private fun renderCategoryChips(categories: List<String>) {
        val row = findViewById<LinearLayout?>(R.id.categoryChips) ?: return
        row.removeAllViews()
        val all = listOf("Todo") + categories
        // Converts dp to pixels. At density 2.75 this gives 33 px horizontal padding, 19 px
        // vertical padding (19.25 truncated) and a 22 px margin.
        val pad = (12f * resources.displayMetrics.density).toInt()
        val padV = (7f * resources.displayMetrics.density).toInt()
        val margin = (8f * resources.displayMetrics.density).toInt()
        all.forEach { cat ->
            val tv = TextView(this).apply {
                text = cat
                setPadding(pad, padV, pad, padV)
                textSize = 12f
                // The selected chip gets dark text and isSelected, so its background drawable can
                // show a selected state.
                setTextColor(if (cat == selectedCategory) 0xFF0B1220.toInt() else 0xFFF8FAFC.toInt())
                setBackgroundResource(R.drawable.bg_cat_chip)
                isSelected = cat == selectedCategory
                setOnClickListener {
                    // Tapping a chip stores the category and reloads the channels, which calls
                    // onCategories again and redraws the chips with the new selection.
                    selectedCategory = cat
                    openLiveAndLoadChannels()
                }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = margin }
            row.addView(tv, lp)
        }
    }

    /**
     * Without premium or a token it shows only this phone's model; otherwise it asks the server
     * for the account's devices.
     */
    private fun loadDevicesInfo() {
        val txtDevices = findViewById<TextView?>(R.id.txtDevicesList) ?: return
        txtDevices.text = "Cargando dispositivos…"

        if (!SessionManager.isPremium(this) || SessionManager.token(this).isNullOrBlank()) {
            val deviceName = try {
                // Build.MODEL is the fallback when DeviceHelper throws.
                DeviceHelper.deviceModel()
            } catch (_: Exception) {
                Build.MODEL
            }
            txtDevices.text = buildString {
                append("• Este celular: ").append(deviceName).append("\n")
                append("• Sin sesión activa\n\n")
                append("Activá un código para ver los dispositivos de la cuenta.")
            }
            return
        }

        lifecycleScope.launch {
            // If the ID cannot be read it becomes empty, and the isNotBlank check then keeps every
            // device from being marked as this phone.
            val myDeviceId = try {
                DeviceHelper.deviceId(this@MainActivity)
            } catch (_: Exception) {
                ""
            }
            val repo = RetroxRepository(this@MainActivity)
            repo.listDevices()
                .onSuccess { response ->
                    val max = response.maxDispositivos ?: 1
                    val used = response.enUso ?: response.dispositivos.size
                    val text = buildString {
                        append("Límite: $used / $max dispositivos\n\n")
                        if (response.dispositivos.isEmpty()) {
                            append("Aún no hay dispositivos ligados a esta cuenta.\n")
                            append("Este celular debería aparecer al iniciar sesión.")
                        } else {
                            response.dispositivos.forEachIndexed { index, d ->
                                val name = d.displayName()
                                val isThis = myDeviceId.isNotBlank() &&
                                    d.deviceId == myDeviceId
                                val suffix = if (isThis) " (este celular)" else ""
                                append("• ").append(name).append(suffix).append("\n")
                                if (!d.lastSeen.isNullOrBlank()) {
                                    append("  Último uso: ").append(d.lastSeen).append("\n")
                                }
                                // A blank line goes between entries but not after the last one,
                                // and trim removes the final newline.
                                if (index < response.dispositivos.lastIndex) append("\n")
                            }
                        }
                    }
                    txtDevices.text = text.trim()
                }
                .onFailure {
                    // On failure it still shows the local model and adds the error message, or
                    // "error" if the message is null.
                    val deviceName = try {
                        DeviceHelper.deviceModel()
                    } catch (_: Exception) {
                        Build.MODEL
                    }
                    txtDevices.text = buildString {
                        append("• Este celular: ").append(deviceName).append("\n")
                        append("• No se pudo cargar la lista del servidor\n")
                        append("(").append(it.message ?: "error").append(")\n\n")
                        append("Revisá la conexión e intentá de nuevo.")
                    }
                }
        }
    }

    /**
     * Empties the internal and external cache folders but keeps the folders themselves.
     * externalCacheDir can be null, which wipe treats as nothing to do.
     */
    private fun clearAppCache() {
        try {
            wipe(cacheDir)
            wipe(externalCacheDir)
            Toast.makeText(this, "Caché eliminada", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo limpiar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun wipe(dir: File?) {
        if (dir == null || !dir.exists()) return
        // Goes depth-first, because File.delete fails on a directory that is not empty. Files that
        // fail to delete are skipped silently, since the result of delete is not checked.
        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) wipe(child)
            child.delete()
        }
    }

    private fun setupPlayerButtons() {
    }

    private fun playChannel(url: String, name: String) {
        playerContainer.visibility = View.VISIBLE
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        hideSystemUI()
        initializePlayer()
        val mediaItem = MediaItem.fromUri(url)
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
        Toast.makeText(this, "Reproduciendo: $name", Toast.LENGTH_SHORT).show()
    }

    private fun hideSystemUI() {
        val controller = WindowInsetsControllerCompat(window, mainRoot)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun showSystemUI() {
        val controller = WindowInsetsControllerCompat(window, mainRoot)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Creates the ExoPlayer once and attaches it to playerView. Later calls reuse the same
     * instance.
     */
    private fun initializePlayer() {
        if (player == null) {
            player = ExoPlayer.Builder(this).build()
            playerView.player = player
        }
    }

    /**
     * Stops playback but keeps the player for reuse, hides the player and brings back the system
     * bars.
     */
    private fun stopPlayer() {
        player?.stop()
        playerContainer.visibility = View.GONE
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        showSystemUI()
    }

    override fun onStop() {
        super.onStop()
        // Pauses when the activity is no longer visible; the player is released only in onDestroy.
        player?.pause()
    }

    override fun onDestroy() {
        // Removes the pending expiry check so it cannot show a dialog on a destroyed activity.
        expiryCheckHandler.removeCallbacks(expiryCheckRunnable)
        super.onDestroy()
        player?.release()
        player = null
    }

    /**
     * Each edit saves the trimmed query. The live grid is reloaded only while the live screen is
     * visible; otherwise the query waits for the next time live is opened.
     */
    private fun setupSearch() {
        edtSearchChannels?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                lastQuery = s?.toString()?.trim().orEmpty()
                if (liveMenuContainer.visibility == View.VISIBLE) {
                    openLiveAndLoadChannels()
                }
            }
        })
    }

    /**
     * Uses the first non-space character in upper case, so "  maría" gives "M". A null or blank
     * name gives "R".
     */
    private fun updateAvatarLetter(name: String?) {
        try {
            val navView = findViewById<NavigationView>(R.id.nav_view)
            val header = navView.getHeaderView(0)
            val letter = header.findViewById<TextView?>(R.id.txtAvatarLetter)
            val first = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "R"
            letter?.text = first
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Live, movies and favorites require premium; support, about and settings do not. The safe
     * calls accept layouts without those views, but the plain calls throw if their view is
     * missing.
     */
    private fun setupNavigation() {
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener {
            // Refreshes the header first so the drawer opens with current session values.
            refreshAccountUi()
            drawerLayout.openDrawer(GravityCompat.START)
        }
        findViewById<View>(R.id.btnEnVivo).setOnClickListener {
            if (!requirePremiumOrPrompt()) return@setOnClickListener
            openLiveAndLoadChannels()
        }
        findViewById<View>(R.id.btnPeliculas)?.setOnClickListener {
            if (!requirePremiumOrPrompt()) return@setOnClickListener
            openMoviesAndLoad()
        }
        findViewById<View>(R.id.btnSeries)?.setOnClickListener {
            Toast.makeText(this, "Series: próximamente", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.btnFavoritos)?.setOnClickListener {
            if (!requirePremiumOrPrompt()) return@setOnClickListener
            showOnly(favoritesMenuContainer)
        }
        findViewById<View>(R.id.btnSoporte)?.setOnClickListener {
            showOnly(supportMenuContainer)
        }
        findViewById<View>(R.id.btnAbout)?.setOnClickListener {
            showOnly(aboutMenuContainer)
        }
        findViewById<View>(R.id.btnAjustes)?.setOnClickListener {
            showOnly(settingsMenuContainer)
            loadDevicesInfo()
        }
        findViewById<View>(R.id.btnBackFromLive).setOnClickListener {
            goHome()
        }
        findViewById<View?>(R.id.btnBackFromMovies)?.setOnClickListener {
            goHome()
        }
        findViewById<View>(R.id.btnBackFromFavorites).setOnClickListener {
            goHome()
        }
        findViewById<View>(R.id.btnBackFromSupport).setOnClickListener {
            goHome()
        }
        findViewById<View>(R.id.btnBackFromSettings).setOnClickListener {
            goHome()
        }
        findViewById<View?>(R.id.btnClearCache)?.setOnClickListener {
            clearAppCache()
        }
        findViewById<View?>(R.id.btnOpenWebsite)?.setOnClickListener {
            try {
                startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://tv-provider.example"),
                    ),
                )
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo abrir el navegador", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<View>(R.id.btnBackFromAbout).setOnClickListener {
            goHome()
        }
    }

    /**
     * Back is handled in priority order: close the player, then the drawer. On the home menu it
     * asks to exit; on any other screen it returns home.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (playerContainer.visibility == View.VISIBLE) {
                        stopPlayer()
                        return
                    }
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START)
                        return
                    }
                    if (mainMenuContainer.visibility == View.VISIBLE) {
                        MaterialAlertDialogBuilder(this@MainActivity)
                            .setTitle(R.string.dialog_exit_title)
                            .setMessage(R.string.dialog_exit_message)
                            .setNegativeButton(R.string.action_no, null)
                            .setPositiveButton(R.string.action_yes) { _, _ -> finishAffinity() }
                            .show()
                    } else {
                        goHome()
                    }
                }
            },
        )
    }
}
