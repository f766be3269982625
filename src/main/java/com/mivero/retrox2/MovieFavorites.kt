/*
 * Keeps favorite movie ids as a string set in private SharedPreferences. Every read parses the
 * whole stored set, and toggle writes the full updated set back.
 */
package com.mivero.retrox2

import android.content.Context
import androidx.core.content.edit

object MovieFavorites {
    private const val PREF = "movie_favs"
    private const val KEY  = "ids"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun ids(ctx: Context): MutableSet<Int> {
        val raw = prefs(ctx).getStringSet(KEY, emptySet()) ?: emptySet()
        // Stored strings that do not parse as Int are silently dropped.
        return raw.mapNotNull { it.toIntOrNull() }.toMutableSet()
    }

    fun isFav(ctx: Context, id: Int) = ids(ctx).contains(id)

    fun toggle(ctx: Context, id: Int): Boolean {
        val set = ids(ctx)
        val nowFav = if (set.contains(id)) { set.remove(id); false }
                     else { set.add(id); true }
        prefs(ctx).edit {
            // A new immutable string set is written, never the set instance that getStringSet
            // returned.
            putStringSet(KEY, set.map { it.toString() }.toSet())
        }
        return nowFav
    }
}
