/*
 * A 2D point with float coordinates and JSON conversion, where fromJson turns a null object into
 * null.
 */
package com.telnenix.app

import org.json.JSONObject

data class Pt(val x: Float, val y: Float) {
    fun toJson(): JSONObject = JSONObject().put("x", x.toDouble()).put("y", y.toDouble())
    companion object { fun fromJson(j: JSONObject?): Pt? = j?.let { Pt(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) } }
}
