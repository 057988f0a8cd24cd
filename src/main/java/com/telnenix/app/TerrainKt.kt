/*
 * Declares the terrain codes that may be crossed and the crossing width.
 */
@file:JvmName("TerrainKt")

package com.telnenix.app

/** Покрытия, которые допускается пересекать, и ширина пересечения в ячейках. */
val CROSSABLE = intArrayOf(Terrain.FENCE, Terrain.WATER)
const val CROSS_CELLS = 3.0
