/*
 * Turns an item key function into an index lookup; an out-of-range index throws.
 */
package com.prirovan.depo.ui

class ItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
