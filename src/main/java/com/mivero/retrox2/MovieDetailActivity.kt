/*
 * Shows one movie's detail screen from values that the companion's intent builder packs into the
 * launching Intent. onCreate locks portrait, draws edge to edge, keeps the screen on and hides the
 * system bars, then fills the text views and starts background image downloads. It also wires the
 * favorite, back and play buttons. Favorite state lives in MovieFavorites under movieId, so
 * movieId must be read before the favorite button is first refreshed. Play hands the stream URL,
 * title and image to MoviePlayerActivity.
 */
package com.mivero.retrox2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieDetailActivity : AppCompatActivity() {

    /**
     * Defaults to 0 when the id extra is missing, and is the key for the favorite lookup and
     * toggle.
     */
    private var movieId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Forzar orientación vertical + mantener pantalla activa
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContentView(R.layout.activity_movie_detail)
        hideSystemUi()

        // Must be assigned before refreshFavButton runs below, or the button would show the state
        // of id 0.
        movieId = intent.getIntExtra(E_ID, 0)
        val title = intent.getStringExtra(E_TITLE) ?: "Película"
        val cat   = intent.getStringExtra(E_CAT) ?: "Película"
        val desc  = intent.getStringExtra(E_DESC) ?: ""
        val img   = intent.getStringExtra(E_IMG) ?: ""
        val url   = intent.getStringExtra(E_URL) ?: ""

        findViewById<TextView>(R.id.txtTitle).text = title
        findViewById<TextView>(R.id.txtCategory).text = "🏷️ $cat"
        findViewById<TextView>(R.id.txtDescription).text = desc

        // Cargar imagen del póster
        val poster = findViewById<ImageView>(R.id.imgPoster)
        loadBitmap(img, poster)
        // También como backdrop (la misma imagen)
        val backdrop = findViewById<ImageView>(R.id.imgBackdrop)
        // The same URL is downloaded a second time, because each loadBitmap call runs its own
        // coroutine.
        loadBitmap(img, backdrop)

        // Favoritos
        val btnFav = findViewById<Button>(R.id.btnFavorito)
        refreshFavButton(btnFav)
        btnFav.setOnClickListener {
            // toggle returns the new state, which picks the toast text, while the button text is
            // reread from storage.
            val nowFav = MovieFavorites.toggle(this, movieId)
            refreshFavButton(btnFav)
            Toast.makeText(this,
                if (nowFav) "❤️ Añadida a favoritos" else "Eliminada de favoritos",
                Toast.LENGTH_SHORT).show()
        }

        // Botón atrás
        findViewById<TextView>(R.id.btnBackDetail).setOnClickListener { finish() }

        // Reproducir
        findViewById<Button>(R.id.btnVerAhora).setOnClickListener {
            // The builder stores an empty string when playUrl finds no http stream, so this blocks
            // playback instead of passing an empty URL on.
            if (url.isBlank()) {
                Toast.makeText(this, "Esta película no tiene stream", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(MoviePlayerActivity.intent(this, url, title, img))
        }

        // Atrás
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            // Back closes this screen in the same way as the on-screen back button.
            override fun handleOnBackPressed() { finish() }
        })
    }

    private fun refreshFavButton(btn: Button) {
        val fav = MovieFavorites.isFav(this, movieId)
        btn.text = if (fav) "❤️ En favoritos" else "♡ Añadir Favoritos"
    }

    /**
     * Downloads and decodes on the IO dispatcher, then sets the bitmap on the main thread. Any
     * exception, or a stream that BitmapFactory cannot decode, gives null and leaves the view
     * unchanged. Running in lifecycleScope means the result is not delivered once the activity is
     * destroyed.
     */
    private fun loadBitmap(url: String, target: ImageView) {
        if (url.isBlank()) return
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try { URL(url).openStream().use { android.graphics.BitmapFactory.decodeStream(it) } }
                catch (e: Exception) { null }
            }
            bmp?.let { target.setImageBitmap(it) }
        }
    }

    private fun hideSystemUi() {
        val c = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        c.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars briefly, after which they hide again.
        c.systemBarsBehavior =
            androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * The bars can come back while the window is out of focus, so they are hidden again each time
     * focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    companion object {
        private const val E_ID    = "id"
        private const val E_TITLE = "title"
        private const val E_CAT   = "cat"
        private const val E_DESC  = "desc"
        private const val E_IMG   = "img"
        private const val E_URL   = "url"

        /**
         * Null movie fields are replaced with defaults here, so the fallbacks in onCreate matter
         * only when an extra is absent.
         */
        fun intent(context: Context, movie: MovieItem): Intent =
            Intent(context, MovieDetailActivity::class.java)
                .putExtra(E_ID,    movie.id)
                .putExtra(E_TITLE, movie.nombre ?: "Película")
                .putExtra(E_CAT,   movie.categoria ?: "Película")
                .putExtra(E_DESC,  movie.descripcion ?: "Sin descripción disponible.")
                .putExtra(E_IMG,   movie.img ?: "")
                .putExtra(E_URL,   movie.playUrl() ?: "")
    }
}
