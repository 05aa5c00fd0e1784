/*
 * Turns an item-to-key function into an index-to-key lookup over items.
 */
package com.synerel.two_d_admin.ui

class OverviewItemKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
