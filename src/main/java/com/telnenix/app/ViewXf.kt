/*
 * Holds a pan-and-zoom viewport in Compose float state, so code that reads s, ox, oy, w or h is
 * notified when they change; w and h must be set before center is called.
 */
package com.telnenix.app

import androidx.compose.runtime.mutableFloatStateOf

/** Viewport transform (screen = point * s + offset), stored as Compose state. */
class ViewXf {
    private val sState = mutableFloatStateOf(0f)
    private val oxState = mutableFloatStateOf(0f)
    private val oyState = mutableFloatStateOf(0f)
    private val wState = mutableFloatStateOf(0f)
    private val hState = mutableFloatStateOf(0f)

    var s: Float
        get() = sState.floatValue
        set(value) {
            sState.floatValue = value
        }
    var ox: Float
        get() = oxState.floatValue
        set(value) {
            oxState.floatValue = value
        }
    var oy: Float
        get() = oyState.floatValue
        set(value) {
            oyState.floatValue = value
        }
    var w: Float
        get() = wState.floatValue
        set(value) {
            wState.floatValue = value
        }
    var h: Float
        get() = hState.floatValue
        set(value) {
            hState.floatValue = value
        }

    /**
     * Solves the transform so that p lands at the viewport's middle: with w=200, h=100, p=(10,5)
     * and zoom=2, ox=80 and oy=40, giving screen (100,50).
     */
    fun center(p: Pt, zoom: Float) {
        s = zoom
        ox = w / 2f - p.x * zoom
        oy = h / 2f - p.y * zoom
    }
}
