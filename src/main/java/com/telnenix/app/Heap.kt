/*
 * Binary heap kept in two parallel arrays moved together; push sifts the new key up, and pop sinks
 * the last entry down from the root, returning only the payload of the smallest key.
 */
package com.telnenix.app

// Min-heap of double keys with int payloads (arrays, no boxing).
internal class Heap {
    private var keys = DoubleArray(65536)
    private var vals = IntArray(65536)
    var size = 0
        private set

    fun push(k: Double, v: Int) {
        if (size == keys.size) {
            keys = keys.copyOf(size * 2)
            vals = vals.copyOf(size * 2)
        }
        var i = size++
        while (i > 0) {
            // Parent index; larger parents shift down until the slot for k is found.
            val p = (i - 1) / 2
            if (keys[p] <= k) break
            keys[i] = keys[p]
            vals[i] = vals[p]
            i = p
        }
        keys[i] = k
        vals[i] = v
    }

    fun pop(): Int {
        val top = vals[0]
        size--
        if (size > 0) {
            val lk = keys[size]
            val lv = vals[size]
            var i = 0
            while (true) {
                var c = 2 * i + 1
                if (c >= size) break
                // Pick the smaller child so heap order holds after moving it up.
                if (c + 1 < size && keys[c + 1] < keys[c]) c++
                if (keys[c] >= lk) break
                keys[i] = keys[c]
                vals[i] = vals[c]
                i = c
            }
            keys[i] = lk
            vals[i] = lv
        }
        return top
    }
}
