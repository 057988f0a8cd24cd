package com.telnenix.app

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

/** Per-terrain pace in min/km; +inf = not traversable at all. */
class Speeds(
    val minPerKm: FloatArray,
    /** Seconds per crossing for the crossable features; +inf = can't cross it. */
    val crossSec: FloatArray = FloatArray(16) { Float.POSITIVE_INFINITY },
) {
    // A copy with one terrain pace set; this instance's arrays are never changed.
    fun copyWith(code: Int, v: Float): Speeds {
        val m = minPerKm.copyOf(); m[code] = v; return Speeds(m, crossSec.copyOf())
    }

    /** A copy with one crossing feature's seconds-per-crossing set. */
    fun withCross(code: Int, sec: Float): Speeds {
        val m = minPerKm.copyOf(); val c = crossSec.copyOf(); c[code] = sec; return Speeds(m, c)
    }

    /** A copy with every terrain pace multiplied by k (1.0 = unchanged). Code 0 and non-finite
     *  paces are untouched; scaled paces are rounded to 0.1 min/km and clamped to 2..90. */
    fun scaled(k: Float): Speeds {
        // Index v is the terrain code. For example, 5.0 min/km with k=1.25 gives 62.5, which
        // rounds to 63, so 6.3.
        val m = FloatArray(16) { v ->
            val p = minPerKm[v]
            if (!p.isFinite() || v == 0) p
            else ((p * k * 10f).roundToInt() / 10f).coerceIn(2f, 90f)
        }
        return Speeds(m, crossSec.copyOf())
    }

    /** Seconds to cross one grid cell of this terrain at the given cell edge in metres. */
    fun paceSecPerCell(c: Int, metersPerCell: Double): Double = when {
        c == 0 -> Double.POSITIVE_INFINITY
        // For example, 6 min/km on a 10 m cell takes 6*60/1000*10 = 3.6 s.
        minPerKm[c].isFinite() -> minPerKm[c] * 60.0 / 1000.0 * metersPerCell
        // Used only when the terrain has no finite pace. Seconds are floored at 1; for example, 30
        // s on a 10 m cell gives 10 + 6 = 16 s.
        crossSec[c].isFinite() -> max(1f, crossSec[c]) / 3.0 + metersPerCell * 0.6
        else -> Double.POSITIVE_INFINITY
    }

    fun copy(): Speeds = Speeds(minPerKm.copyOf(), crossSec.copyOf())

    fun toJson(): JSONObject {
        val o = JSONObject()
        // Infinity is written as -1.0 because JSON numbers can't be infinite; fromJson reads any
        // negative value back as infinity.
        Terrain.kinds.forEach { k -> o.put(k.code.toString(), if (minPerKm[k.code].isInfinite()) -1.0 else minPerKm[k.code].toDouble()) }
        val cr = JSONObject(); CROSSABLE.forEach { c -> cr.put(c.toString(), if (crossSec[c].isInfinite()) -1.0 else crossSec[c].toDouble()) }
        o.put("cross", cr)
        return o
    }
    companion object {
        /**
         * Codes without a default pace start impassable, and every crossing starts impassable.
         */
        fun defaults(): Speeds = Speeds(FloatArray(16) { i -> Terrain.byCode[i].defaultMinPerKm ?: Float.POSITIVE_INFINITY })
        /** An on-foot pace table: every default pace multiplied by 1.8. */
        fun walking(): Speeds = Speeds(FloatArray(16) { i -> Terrain.byCode[i].defaultMinPerKm?.times(1.8f) ?: Float.POSITIVE_INFINITY })
        /**
         * Keys missing from the JSON keep their default values.
         */
        fun fromJson(j: JSONObject): Speeds {
            val s = defaults()
            Terrain.kinds.forEach { k ->
                if (j.has(k.code.toString())) { val v = j.getDouble(k.code.toString()).toFloat(); s.minPerKm[k.code] = if (v < 0) Float.POSITIVE_INFINITY else v }
            }
            s.minPerKm[0] = Float.POSITIVE_INFINITY // code 0 is never traversable
            j.optJSONObject("cross")?.let { cr -> CROSSABLE.forEach { c -> if (cr.has(c.toString())) { val v = cr.getDouble(c.toString()).toFloat(); s.crossSec[c] = if (v < 0) Float.POSITIVE_INFINITY else v } } }
            return s
        }
    }
}
