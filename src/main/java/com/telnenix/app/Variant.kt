/*
 * Holds one titled plan option: its tail plan, an arrival estimate range and its point and score
 * totals.
 */
package com.telnenix.app

class Variant(
    val title: String,
    val arriveFrom: Double?,           // оценка приезда, нижняя граница
    val arriveTo: Double?,             // оценка приезда, верхняя граница
    val tail: RPlan,
    val totalPoints: Int,
    val totalScore: Int,
)
