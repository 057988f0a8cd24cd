package com.telnenix.app

// ────────────────── модель ──────────────────

/** Дисциплины: классика и рогейн. */
const val CLASSIC = "classic"
const val ROGAINE = "rogaine"

/** живые контроли без точек, которые нужно проверить: без кода, со служебным кодом (< 10)
 *  и с кодом, повторяющимся у нескольких контролей */
fun codesToCheck(st: EditState): List<Control> {
    val live = st.controls.filter { !it.deleted && it.points == null }
    val dup = live.mapNotNull { it.code }.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
    // Keeps a control without a code, with a code below 10, or with a code shared by another live
    // control. For example, codes 31, 31 and 45 keep both 31s.
    return live.filter { c -> !(c.code != null && c.code!! >= 10 && c.code !in dup) }
}

// ────────────────── связки ног ──────────────────

/** последовательность дистанции: старт, затем КП в порядке их номеров
 *  (КП с несколькими номерами входит несколько раз) */
fun courseSequence(st: EditState): List<Pair<String, Pt>> {
    val cs = st.controls.filter { !it.deleted }
    val all = cs.flatMap { c -> c.numbers.map { it to c } }
        .sortedBy { it.first }
        .map { (n, c) -> n.toString() to Pt(c.x, c.y) }
    // The start, labelled "С", comes first; without a start the sequence begins at the lowest
    // number.
    val nuli = st.start?.let { listOf("С" to it) } ?: emptyList()
    return nuli + all
}

/** ключ ноги классики: «из>в» */
fun classicLegKey(from: String, to: String) = "$from>$to"

private fun hopKey(n: RNode) = n.controlId?.let { "c$it" } ?: n.name

/** ключ хопа рогейна: не зависит от порядка точек */
fun rogaineHopKey(a: RNode, b: RNode) = listOf(hopKey(a), hopKey(b)).sorted().joinToString("~")
