/*
 * Supplies a lazy-list key that is null for every argument.
 */
package com.telnenix.app

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(i: Any?): Nothing? = null
}
