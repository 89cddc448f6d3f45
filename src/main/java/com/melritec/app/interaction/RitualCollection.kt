/*
 * Keeps up to 60 RitualMemento entries as a JSON list under "works" in private preferences. read
 * returns an empty list if parsing fails. save merges one entry by id and writes it first, newest
 * first.
 */
package com.melritec.app.interaction

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RitualCollection {
    private val gson = Gson()

    fun read(context: Context): List<RitualMemento> = runCatching {
        val text = context.getSharedPreferences("ritual_collection", Context.MODE_PRIVATE).getString("works", "[]")
        gson.fromJson<List<RitualMemento>>(text, object : TypeToken<List<RitualMemento>>() {}.type).orEmpty()
    }.getOrDefault(emptyList())

    fun save(context: Context, entry: RitualMemento) {
        val items = read(context)
        val old = items.firstOrNull { it.id == entry.id }
        // An existing unassisted entry is kept when the new one is assisted or scores lower.
        if (old != null && !old.assisted && (entry.assisted || old.score > entry.score)) return
        context.getSharedPreferences("ritual_collection", Context.MODE_PRIVATE).edit()
            .putString("works", gson.toJson((listOf(entry) + items.filterNot { it.id == entry.id }).take(60)))
            .apply()
    }
}
