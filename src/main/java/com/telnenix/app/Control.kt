package com.telnenix.app

import org.json.JSONArray
import org.json.JSONObject

data class Control(
    val id: Int,
    val x: Float,                // full-res image px x (centre)
    val y: Float,
    val r: Float,                // radius the detector found, px
    val numbers: List<Int>,      // classic: single number; group: >1
    val label: String?,          // OCR'd printed code/letter
    val auto: Boolean,           // true = detector output; false = user-added
    val p: Float = 1f,           // circle pass-1 mean probability
    val deleted: Boolean = false,
    val code: Int? = null,       // rogaine control code
    val points: Int? = null,     // rogaine points; null = infer from the code's first digit
) {
    /** Rogaine score: explicit if set, else the code's leading digit, else 0. */
    val score: Int
        get() = points ?: code?.toString()?.firstOrNull()?.digitToIntOrNull() ?: 0

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("x", x.toDouble()); put("y", y.toDouble()); put("r", r.toDouble())
        put("numbers", JSONArray(numbers))
        // An explicit JSON null keeps the key present, because org.json drops a key that is put
        // with a Kotlin null.
        put("label", label ?: JSONObject.NULL)
        put("auto", auto); put("p", p.toDouble()); put("deleted", deleted)
        put("code", code ?: JSONObject.NULL)
        put("points", points ?: JSONObject.NULL)
    }

    companion object {
        /**
         * The default takes auto from the JSON itself, and a missing key counts as detector
         * output.
         */
        fun fromJson(j: JSONObject, auto: Boolean = j.optBoolean("auto", true)): Control {
            val nums = j.optJSONArray("numbers")?.let { a ->
                List(a.length()) { a.getInt(it) }
            } ?: emptyList()
            return Control(
                id = j.getInt("id"), x = j.getDouble("x").toFloat(), y = j.getDouble("y").toFloat(),
                r = j.getDouble("r").toFloat(), numbers = nums,
                label = if (j.isNull("label")) null else j.optString("label"),
                auto = auto, p = j.optDouble("p", 1.0).toFloat(),
                deleted = j.optBoolean("deleted", false),
                code = if (j.has("code") && !j.isNull("code")) j.getInt("code") else null,
                points = if (j.has("points") && !j.isNull("points")) j.getInt("points") else null,
            )
        }

        /** "31", "31/32", "31-34" (range -> first element) -> list of ints. */
        fun parseNumbers(s: String): List<Int> {
            val t = s.trim()
            // A range keeps only its first number, so "31-34" gives [31]. Any "-" counts as a
            // range, so "-5" gives an empty list.
            if (t.contains("-")) return listOfNotNull(t.substringBefore("-").trim().toIntOrNull())
            // Pieces that are empty or not numbers are dropped, so "31 / 32" gives [31, 32] and
            // "A" gives an empty list.
            return t.split("/", ",", " ").mapNotNull { it.trim().toIntOrNull() }
        }
    }
}
