/*
 * Growable list of primitive floats; capacity starts at 65536 and doubles when full.
 */
package com.telnenix.app

internal class FloatArrayList {
    private var floatValues = FloatArray(65536)
    var size: Int = 0

    operator fun get(i: Int) = floatValues[i]
    operator fun set(i: Int, v: Float) { floatValues[i] = v }
    fun add(v: Float) {
        if (size == floatValues.size) floatValues = floatValues.copyOf(size * 2)
        floatValues[size++] = v
    }
    fun removeLast(): Float = floatValues[--size]
    /**
     * Keeps the array and its capacity; old values stay until overwritten.
     */
    fun clear() { size = 0 }
}
