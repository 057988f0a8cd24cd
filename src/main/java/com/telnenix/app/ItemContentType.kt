/*
 * Gives a lazy list the content type of the item at a numeric index.
 */
package com.telnenix.app

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override operator fun invoke(i: Any?): Any? = contentType(items[(i as Number).toInt()])

}
