package com.telnenix.app

/** Сводный план: узлы, матрица, полный план, выбранный вариант, варианты, недостижимые и лимит времени. */
class RogainePlan(
    val nodes: List<RNode>, val matrix: TimeMatrix,
    val full: RPlan, val decision: Int?,
    val variants: List<Variant>, val unreachable: List<String>, val limitSec: Double
)
