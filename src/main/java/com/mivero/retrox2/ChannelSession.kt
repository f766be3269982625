package com.mivero.retrox2

object ChannelSession {
    @Volatile
    var currentIndex: Int = 0

    @Volatile
    var all: List<ChannelItem> = emptyList()

    // Looks up by id first, then falls back to matching the name
    fun indexOf(ch: ChannelItem): Int {
        // Returns -1 when neither id nor name matches.
        val i = all.indexOfFirst { it.id == ch.id }
        if (i >= 0) return i
        return all.indexOfFirst { it.nombre == ch.nombre }
    }
}
