/*
 * Builds the movie catalogue screen: it fills a three-column poster grid and an optional row of
 * category chips from one list of movies. The list comes from the shared cache when present,
 * otherwise from RetroxRepository, and a successful fetch is stored for later calls. Each call of
 * load clears the grid, derives the category list and filters by the query and category given.
 * Picking a chip only reports the choice through the callback, so the caller must call load again
 * to apply it.
 */
package com.mivero.retrox2

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared movie listing (posters grid + category chips).
 */
object MovieLoader {
    /**
     * Holds the last successfully fetched list for all callers; null means the next load asks the
     * repository. A failed fetch leaves it null.
     */
    @Volatile internal var cache: List<MovieItem>? = null

    /**
     * Forces the next load to fetch again instead of reusing the cached list.
     */
    fun clearCache() { cache = null }

    private const val COLUMNS = 3

    fun load(
        activity: AppCompatActivity,
        grid: GridLayout?,
        emptyView: TextView?,
        categoryRow: LinearLayout? = null,
        searchQuery: String = "",
        selectedCategory: String = "Todos",
        onCategorySelected: ((String) -> Unit)? = null,
        onMovieClick: (MovieItem) -> Unit,
    ) {
        // With no grid nothing happens, not even the loading message.
        if (grid == null) return
        emptyView?.visibility = View.VISIBLE
        emptyView?.text = "Cargando peliculas..."
        // Old cards are removed at once so stale posters are not shown while the list is fetched.
        grid.removeAllViews()
        activity.lifecycleScope.launch {
            // A cache hit is wrapped as a success so both sources share the handling below.
            val result = cache?.let { Result.success(it) }
                ?: RetroxRepository(activity).loadMovies().onSuccess { cache = it }
            result.onSuccess { all ->
                // Cleared again after the load, so a call that overlapped this one leaves no cards.
                grid.removeAllViews()
                val cats = mutableListOf("Todos")
                val seen = HashSet<String>()
                all.forEach {
                    val c = it.categoria?.trim()
                    if (!c.isNullOrEmpty() && seen.add(c.lowercase())) cats.add(c)
                }
                cats.subList(1, cats.size).sort()
                bindCategories(activity, categoryRow, cats, selectedCategory, onCategorySelected)

                val q = searchQuery.trim()
                // A movie is shown only if both tests pass. The movie's category is trimmed before
                // the case-insensitive match, and a blank query matches every name.
                val items = all.filter { m ->
                    val catOk = selectedCategory == "Todos" ||
                        m.categoria.orEmpty().trim().equals(selectedCategory, ignoreCase = true)
                    val nameOk = q.isEmpty() || m.nombre.orEmpty().contains(q, ignoreCase = true)
                    catOk && nameOk
                }
                if (items.isEmpty()) {
                    emptyView?.text = if (q.isNotEmpty()) "No se encontro: $q" else "No hay peliculas"
                    emptyView?.visibility = View.VISIBLE
                } else {
                    emptyView?.visibility = View.GONE
                    val inflater = LayoutInflater.from(activity)
                    // A 5 dp margin converted to pixels; at density 2.0 it becomes 10 px.
                    val gap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5f, activity.resources.displayMetrics
                    ).toInt()
                    items.forEachIndexed { i, m ->
                        val card = inflater.inflate(R.layout.item_movie_card, grid, false)
                        // Width 0 with column weight 1 splits the row equally among the three
                        // columns. Example: index 4 lands in column 1 of row 1.
                        card.layoutParams = GridLayout.LayoutParams().apply {
                            width = 0
                            height = GridLayout.LayoutParams.WRAP_CONTENT
                            columnSpec = GridLayout.spec(i % COLUMNS, 1f)
                            rowSpec = GridLayout.spec(i / COLUMNS)
                            setMargins(gap, gap, gap, gap)
                        }
                        card.findViewById<TextView>(R.id.txtMovieName)?.text = m.nombre ?: "Pelicula"
                        card.findViewById<TextView>(R.id.txtMovieCat)?.text = m.categoria ?: ""
                        val img = card.findViewById<ImageView>(R.id.imgMoviePoster)
                        // The placeholder icon stays if the poster URL is blank or its download
                        // fails.
                        img?.setImageResource(R.drawable.ic_play_circle)
                        val url = m.img
                        if (!url.isNullOrBlank() && img != null) {
                            // Each poster downloads in its own coroutine tied to the activity
                            // lifecycle, so cards appear before their images.
                            activity.lifecycleScope.launch {
                                val bmp = withContext(Dispatchers.IO) {
                                    try {
                                        // Any network or decode exception becomes null and leaves
                                        // the placeholder.
                                        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                                    } catch (e: Exception) { null }
                                }
                                if (bmp != null) img.setImageBitmap(bmp)
                            }
                        }
                        card.setOnClickListener { onMovieClick(m) }
                        grid.addView(card)
                    }
                }
            }.onFailure { e ->
                emptyView?.visibility = View.VISIBLE
                emptyView?.text = e.message ?: "Error al cargar"
            }
        }
    }

    /**
     * Rebuilds every chip from scratch on each call, in the order of cats.
     */
    private fun bindCategories(
        activity: AppCompatActivity,
        row: LinearLayout?,
        cats: List<String>,
        selected: String,
        onSelected: ((String) -> Unit)?,
    ) {
        if (row == null) return
        row.removeAllViews()
        // Horizontal padding of 14 dp, vertical padding of 8 dp and a gap of 8 dp between chips,
        // all converted to pixels.
        val padH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, activity.resources.displayMetrics).toInt()
        val padV = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, activity.resources.displayMetrics).toInt()
        val gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, activity.resources.displayMetrics).toInt()
        cats.forEach { c ->
            val tv = TextView(activity)
            tv.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = gap }
            tv.text = c
            tv.setTextColor(Color.WHITE)
            tv.textSize = 13f
            tv.setPadding(padH, padV, padH, padV)
            tv.setBackgroundResource(R.drawable.bg_cat_chip)
            // Marks the chip whose text equals selected, ignoring case, so state-aware backgrounds
            // can show it.
            tv.isSelected = c.equals(selected, ignoreCase = true)
            // A click only reports the chip's text; with a null callback it does nothing.
            tv.setOnClickListener { onSelected?.invoke(c) }
            row.addView(tv)
        }
    }
}
