/*
 * Navigator settings stored as one JSON string under "rogaine" in the "app" preferences. save
 * writes short keys, and load reads them back with the constructor defaults as fallbacks.
 */
package com.telnenix.app

import android.content.Context
import org.json.JSONObject

/** Параметры штурмана, хранятся в настройках приложения. */
data class RogaineSettings(
    /** число ближайших соседей */
    val neighbours: Int = 5,
    /** прирост утомления за час, % */
    val fatiguePctPerHour: Float = 5f,
    /** запас, % */
    val marginPct: Float = 10f,
    /** разброс, % */
    val spreadPct: Float = 15f,
) {
    fun save(ctx: Context) {
        val p = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
        p.edit().putString("rogaine", JSONObject()
            .put("k", neighbours).put("fatigue", fatiguePctPerHour.toDouble())
            .put("margin", marginPct.toDouble()).put("spread", spreadPct.toDouble())
            .toString()).apply()
    }

    companion object {
        fun load(ctx: Context): RogaineSettings {
            // With no saved string, every field takes its default.
            val s = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
                .getString("rogaine", null) ?: return RogaineSettings()
            val j = JSONObject(s)
            // Each missing key falls back on its own: {"k":7} gives neighbours 7 with fatigue 5,
            // margin 10 and spread 15.
            return RogaineSettings(
                j.optInt("k", 5),
                j.optDouble("fatigue", 5.0).toFloat(),
                j.optDouble("margin", 10.0).toFloat(),
                j.optDouble("spread", 15.0).toFloat(),
            )
        }
    }
}
