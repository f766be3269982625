/*
 * Fills a grid with channel cards on the activity's lifecycle scope. It calls RetroxRepository
 * only when forced or when ChannelSession.all is empty, and caches the result there. bind clears
 * the grid, reports categories through onCategories, narrows the list with filterChannels, then
 * inflates one card per channel and wires each click to onChannelClick. Each logo downloads in its
 * own coroutine and keeps a default icon on failure. Any exception in the main block shows its
 * message in emptyView and in a toast.
 */
package com.mivero.retrox2

import android.graphics.BitmapFactory
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.util.Locale

object ChannelLoader {

    /**
     * Sets the grid's column count and turns each card's index into its cell.
     */
    private const val COLUMNS = 3

    fun bind(
        activity: AppCompatActivity,
        grid: GridLayout,
        emptyView: TextView?,
        searchQuery: String = "",
        category: String = "Todo",
        forceReload: Boolean = false,
        onCategories: (List<String>) -> Unit = {},
        onChannelClick: (ChannelItem) -> Unit
    ) {
        activity.lifecycleScope.launch {
            emptyView?.isVisible = false
            grid.removeAllViews()
            try {
                // A load that returned an empty list leaves the cache empty, so the next call
                // fetches again.
                val channels = if (forceReload || ChannelSession.all.isEmpty()) {
                    // Failures other than Exception are rewrapped so the catch below handles them
                    RetroxRepository(activity).loadChannels()
                        .getOrElse { e -> throw (e as? Exception) ?: Exception(e.message ?: "Error al cargar canales") }
                        .also { ChannelSession.all = it }
                } else ChannelSession.all
                // Cleared again after the load, so a call that overlapped this one leaves no cards.
                grid.removeAllViews()

                // Categories come from the whole list, not the filtered one, so they don't shrink
                // with a search. Trimming merges " Noticias" with "Noticias", and the sort is
                // case-sensitive.
                val categories = channels
                    .mapNotNull { it.categoria?.trim()?.takeIf { c -> c.isNotEmpty() } }
                    .distinct()
                    .sorted()
                onCategories(categories)

                val filtered = filterChannels(channels, searchQuery, category)

                if (filtered.isEmpty()) {
                    emptyView?.isVisible = true
                    // "Sin canales" appears only when no search or category filter is active.
                    emptyView?.text =
                        if (searchQuery.isBlank() && (category.isBlank() || category.equals("Todo", true)))
                            "Sin canales"
                        else
                            "No se encontraron canales"
                    return@launch
                }

                emptyView?.isVisible = false
                grid.columnCount = COLUMNS
                val inflater = activity.layoutInflater
                // Converts 6 dp to pixels, so a density of 2.0 gives a 12 px margin.
                val margin = (6 * activity.resources.displayMetrics.density).toInt()

                filtered.forEachIndexed { index, ch ->
                    val card = inflater.inflate(R.layout.item_channel_card, grid, false)
                    card.layoutParams = GridLayout.LayoutParams().apply {
                        // A width of 0 plus the column weight of 1f splits the row's width equally
                        // among the three columns.
                        width = 0
                        height = GridLayout.LayoutParams.WRAP_CONTENT
                        // Index 4 lands in column 1 of row 1.
                        columnSpec = GridLayout.spec(index % COLUMNS, 1f)
                        rowSpec = GridLayout.spec(index / COLUMNS)
                        setMargins(margin, margin, margin, margin)
                    }

                    val name = card.findViewById<TextView>(R.id.txtChannelName)
                    val cat = card.findViewById<TextView>(R.id.txtChannelCat)
                    val logo = card.findViewById<ImageView>(R.id.imgChannelLogo)

                    name?.text = ch.nombre ?: "Canal ${ch.id}"
                    cat?.text = ch.categoria ?: ""
                    // The placeholder is set first and stays if the logo download fails or decodes
                    // to null.
                    logo?.setImageResource(R.drawable.ic_tv)

                    ch.logo?.takeIf { it.isNotBlank() }?.let { logoUrl ->
                        logo?.let { iv ->
                            activity.lifecycleScope.launch {
                                val bmp = withContext(Dispatchers.IO) {
                                    try {
                                        URL(logoUrl).openStream().use {
                                            // decodeStream returns null for data it cannot decode,
                                            // so the placeholder remains.
                                            BitmapFactory.decodeStream(it)
                                        }
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                                // Runs on the lifecycle scope's main dispatcher after the IO work,
                                // so the ImageView is touched on the UI thread.
                                if (bmp != null) iv.setImageBitmap(bmp)
                            }
                        }
                    }

                    card.setOnClickListener { onChannelClick(ch) }
                    grid.addView(card)
                }
            } catch (e: Exception) {
                emptyView?.isVisible = true
                emptyView?.text = e.message ?: "Error al cargar canales"
                Toast.makeText(activity, e.message ?: "Error canales", Toast.LENGTH_LONG).show()
            }
        }
    }

    internal fun filterChannels(
        all: List<ChannelItem>,
        query: String,
        category: String
    ): List<ChannelItem> {
        val q = query.trim().lowercase(Locale.getDefault())
        val cat = category.trim()
        return all.filter { ch ->
            val matchText = q.isEmpty() ||
                ch.nombre?.lowercase(Locale.getDefault())?.contains(q) == true ||
                ch.categoria?.lowercase(Locale.getDefault())?.contains(q) == true
            val matchCat = cat.isEmpty() ||
                cat.equals("Todo", true) ||
                ch.categoria?.trim().equals(cat, ignoreCase = true)
            matchText && matchCat
        }
    }
}
