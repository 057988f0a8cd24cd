package com.telnenix.app

import kotlin.math.hypot

/** Евклидово расстояние между точками. */
fun Pt.dist(o: Pt): Double = hypot((x - o.x).toDouble(), (y - o.y).toDouble())
