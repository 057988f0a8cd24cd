/*
 * Holds the editable course state and round-trips it through JSON. fromResult seeds it from a
 * parsed MapResult, and turns an unordered result into a rogaine whose controls carry codes
 * instead of numbers. toJson and fromJson share the same snake_case keys, and fromJson fills in
 * defaults for optional keys that are absent.
 */
package com.telnenix.app

import org.json.JSONArray
import org.json.JSONObject

data class EditState(
    val controls: List<Control>,
    val start: Pt?,
    val strokes: List<Stroke>,
    val scale: Int?,
    /** "classic" (ordered course) or "rogaine" (timed free-order, scored). */
    val kind: String = "classic",
    /** Rogaine finish point; null = same as start. */
    val finish: Pt? = null,
    val timeLimitMin: Int = 240,
    val penaltyPerMin: Int = 1,
    /** Model speeds; null = none set. */
    val speeds: Speeds? = null,
    /** Per-leg adjustments, keyed by leg. */
    val legAdjust: Map<String, Float> = emptyMap(),
) {
    val rogaine: Boolean get() = kind == "rogaine"
    /**
     * Falls back to start, so this is null only when both finish and start are null.
     */
    val finishPt: Pt? get() = finish ?: start

    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("controls", JSONArray().apply { controls.forEach { put(it.toJson()) } })
        o.put("start", start?.toJson() ?: JSONObject.NULL)
        o.put("strokes", JSONArray().apply { strokes.forEach { put(it.toJson()) } })
        o.put("scale", scale ?: JSONObject.NULL)
        o.put("kind", kind)
        o.put("finish", finish?.toJson() ?: JSONObject.NULL)
        o.put("time_limit_min", timeLimitMin)
        o.put("penalty_per_min", penaltyPerMin)
        o.put("speeds", speeds?.toJson() ?: JSONObject.NULL)
        // Values are widened to double here, and fromJson narrows them back to Float.
        o.put("leg_adjust", JSONObject().apply { legAdjust.forEach { (k, v) -> put(k, v.toDouble()) } })
        return o
    }

    companion object {
        /** Start editing a fresh parse: an unordered result becomes a rogaine. */
        fun fromResult(r: MapResult, penalty: Int = 1): EditState = if (!r.ordered) {
            EditState(
                controls = r.controls.map {
                    // Keep the control's code, else its single number.
                    val code = it.code ?: it.numbers.singleOrNull()
                    // Example: numbers [31] with no code gives code 31. Numbers [31, 32] with no
                    // code leave code null, so score falls to 0 unless points is set.
                    it.copy(numbers = emptyList(), code = code)
                },
                start = r.start, strokes = emptyList(), scale = r.scale,
                kind = "rogaine", penaltyPerMin = penalty,
            )
        } else {
            // Strokes are cleared. All other fields keep their defaults (classic, 240 min), and
            // the penalty argument is ignored on this branch.
            EditState(r.controls, r.start, emptyList(), r.scale)
        }

        /**
         * r is used only to choose kind when the "kind" key is absent. The "controls" and
         * "strokes" arrays are required, and getJSONArray throws if either is missing.
         */
        fun fromJson(j: JSONObject, r: MapResult): EditState = EditState(
            controls = j.getJSONArray("controls").let { a -> List(a.length()) { Control.fromJson(a.getJSONObject(it)) } },
            start = Pt.fromJson(j.optJSONObject("start")),
            strokes = j.getJSONArray("strokes").let { a -> List(a.length()) { Stroke.fromJson(a.getJSONObject(it)) } },
            scale = if (j.isNull("scale")) null else j.getInt("scale"),
            kind = j.optString("kind", if (r.ordered) "classic" else "rogaine"),
            finish = Pt.fromJson(j.optJSONObject("finish")),
            timeLimitMin = j.optInt("time_limit_min", 240),
            penaltyPerMin = j.optInt("penalty_per_min", 1),
            speeds = j.optJSONObject("speeds")?.let(Speeds::fromJson),
            legAdjust = j.optJSONObject("leg_adjust")?.let { o ->
                o.keys().asSequence().associateWith { k -> o.getDouble(k).toFloat() }
            } ?: emptyMap(),
        )
    }
}
