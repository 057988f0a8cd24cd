/*
 * Parses a map JSON into typed fields at construction; base, codes, base_px_per_mm and controls
 * are read with getters that throw JSONException if missing, while scale and ordered accept
 * absence.
 */
package com.telnenix.app

import org.json.JSONObject

class MapResult(val json: JSONObject) {
    val baseW = json.getJSONObject("base").getInt("w")
    val baseH = json.getJSONObject("base").getInt("h")
    val codesW = json.getJSONObject("codes").getInt("w")
    val codesH = json.getJSONObject("codes").getInt("h")
    val cellBasePx = json.getJSONObject("codes").getDouble("cell_base_px").toFloat()
    val basePxPerMm = json.getDouble("base_px_per_mm").toFloat()
    /**
     * A missing key or an explicit JSON null both give null.
     */
    val scale: Int? = if (json.isNull("scale")) null else json.getInt("scale")
    val ordered: Boolean = json.optBoolean("ordered", true)
    val controls: List<Control> = json.getJSONArray("controls").let { a ->
        List(a.length()) { Control.fromJson(a.getJSONObject(it), true) }
    }
    val start: Pt? = Pt.fromJson(json.optJSONObject("start"))
    val hasRelief: Boolean = json.has("relief")
}
