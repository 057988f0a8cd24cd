/*
 * Gives a lazy list the key of the item at a numeric index.
 */
package com.telnenix.app

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override operator fun invoke(i: Any?): Any? = key(items[(i as Number).toInt()])

}
