/*
 * Turns an item-based contentType function into an index-based one through items[index].
 */
package com.prirovan.depo.ui

class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
