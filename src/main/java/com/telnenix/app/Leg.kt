package com.telnenix.app

/** One leg from one point to another: path, time, distance and time factor. */
class Leg(val from: String, val to: String, val path: List<Pt>?, val seconds: Double,
          val meters: Double, val fastShare: Double, val factor: Float = 1f) {
    /**
     * Dividing by the old factor undoes it: 120 s at 1.5 becomes 160 s at 2.0.
     */
    fun withFactor(f: Float) = Leg(from, to, path, seconds / factor * f, meters, fastShare, f)
}
