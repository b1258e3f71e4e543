package com.prirovan.depo.ui

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item and never reads its argument.
 */
object DefaultItemKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
