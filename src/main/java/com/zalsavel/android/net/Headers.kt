/*
 * Collects request headers as names mapped to lists of values, so a repeated name gathers values
 * instead of replacing them.
 */
package com.zalsavel.android.net

import java.util.Locale

// Header names are looked up case-insensitively.
@RequestDsl
class Headers : HashMap<String, MutableList<String>>() {

    /**
     * Adding accept after Accept appends to the existing list under Accept; an unseen name is
     * stored as written.
     */
    fun header(block: Header.Builder.() -> Unit) {

        Header.Builder().apply(block).build().also {

            if (containsKey(it.name)) {
                get(it.name)?.add(it.value)
            } else {
                put(it.name, mutableListOf(it.value))
            }
        }
    }

    override fun putAll(from: Map<out String, MutableList<String>>) {
        // Entries whose keys are null, which Java maps can hold, are dropped before copying.
        super.putAll(from.filterKeys { it != null }.mapKeys { it.key!! })
    }

    override fun containsKey(key: String): Boolean {
        return entries.map { it.key.lowercase(Locale.ENGLISH) to it.value }.toMap().containsKey(key.lowercase(Locale.ENGLISH))
    }

    override fun get(key: String): MutableList<String>? {
        return entries.map { it.key.lowercase(Locale.ENGLISH) to it.value }.toMap()[key.lowercase(Locale.ENGLISH)]
    }
}
