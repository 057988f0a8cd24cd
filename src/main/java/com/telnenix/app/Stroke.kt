/*
 * Holds one drawn stroke (a code, a width in millimetres and a point list) and converts it to and
 * from JSON. Each point is stored as a two-element [x, y] array, so fromJson reads exactly the
 * layout toJson writes.
 */
package com.telnenix.app

import org.json.JSONArray
import org.json.JSONObject

data class Stroke(
    val code: Int,
    val widthMm: Float,
    val pts: List<Pt>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("code", code); put("width_mm", widthMm.toDouble())
        put("pts", JSONArray().apply { pts.forEach { put(JSONArray(listOf(it.x.toDouble(), it.y.toDouble()))) } })
    }

    companion object {
        fun fromJson(j: JSONObject): Stroke = j.getJSONArray("pts").let { a ->
            Stroke(
                j.getInt("code"), j.getDouble("width_mm").toFloat(),
                (0 until a.length()).map { i -> a.getJSONArray(i).let { Pt(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) } },
            )
        }
    }
}
