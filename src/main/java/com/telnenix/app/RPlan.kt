package com.telnenix.app

/** Результат расчёта набора: порядок узлов и время прибытия в каждый. */
class RPlan(
    val seq: IntArray, val arrive: DoubleArray,
    val points: Int, val time: Double, val late: Int, val score: Int, val net: Int
)
