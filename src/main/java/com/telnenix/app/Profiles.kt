/*
 * Holds an immutable list of speed profiles plus the active profile's id, persisted as one JSON
 * string under "profiles" in the "app" preferences. Every edit returns a new Profiles, so callers
 * must keep the result and call save. load reads the JSON back, or builds two starter profiles
 * from the older single "speeds" entry.
 */
package com.telnenix.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class Profiles(val list: List<SpeedProfile>, val activeId: Long) {
    /**
     * Falls back to the first profile when activeId matches none. Throws if the list is empty.
     */
    val active: SpeedProfile get() = list.firstOrNull { it.id == activeId } ?: list.first()

    fun withActive(id: Long) = Profiles(list, id)

    fun update(p: SpeedProfile): Profiles =
        Profiles(list.map { if (it.id == p.id) p else it }, activeId)

    fun add(p: SpeedProfile): Profiles = Profiles(list + p, p.id)

    fun remove(id: Long): Profiles {
        if (list.size <= 1) return this // всегда остаётся хотя бы один
        val newList = list.filter { it.id != id }
        // Removing the active profile makes the first remaining one active: ids [1,2,3] with 1
        // active, remove(1) gives [2,3] with 2 active. An unknown id changes nothing.
        val newActive = if (activeId == id) list.first { it.id != id }.id else activeId
        return Profiles(newList, newActive)
    }

    fun save(ctx: Context) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("speeds", it.speeds.toJson()))
        }
        val root = JSONObject().put("active", activeId).put("list", arr)
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("profiles", root.toString()).apply()
    }

    companion object {
        fun load(ctx: Context): Profiles {
            val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
            val json = prefs.getString("profiles", null)
            if (json != null) {
                val root = JSONObject(json)
                val arr = root.getJSONArray("list")
                val lst = (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    SpeedProfile(o.getLong("id"), o.getString("name"), Speeds.fromJson(o.getJSONObject("speeds")))
                }
                // A saved but empty list falls through to migration. A missing "active" defaults
                // to the first id.
                if (lst.isNotEmpty()) return Profiles(lst, root.optLong("active", lst.first().id))
            }
            // Миграция: единый профиль "speeds" → один активный профиль, плюс шаблон «Пешком».
            val legacy = prefs.getString("speeds", null)?.let { Speeds.fromJson(JSONObject(it)) } ?: Speeds.defaults()
            val migrated = listOf(
                SpeedProfile(1L, "Бегом", legacy),
                SpeedProfile(2L, "Пешком", Speeds.walking()),
            )
            // The migrated pair is not written back here.
            return Profiles(migrated, 1L)
        }
    }
}
