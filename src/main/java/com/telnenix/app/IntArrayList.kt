/*
 * Growable list of primitive ints like FloatArrayList: starts at 65536 slots and doubles when
 * full.
 */
package com.telnenix.app

internal class IntArrayList {
    private var intValues = IntArray(65536)
    var size: Int = 0

    operator fun get(i: Int) = intValues[i]
    operator fun set(i: Int, v: Int) { intValues[i] = v }
    fun add(v: Int) {
        if (size == intValues.size) intValues = intValues.copyOf(size * 2)
        intValues[size++] = v
    }
    fun removeLast(): Int = intValues[--size]
    /**
     * Keeps capacity; old values remain.
     */
    fun clear() { size = 0 }
}
