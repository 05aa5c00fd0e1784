/*
 * Adapts an item-to-content-type function to an index-based lookup over items.
 */
package com.synerel.two_d_admin.ui

class OverviewItemContentType(private val contentType: (Any?) -> Any, private val items: List<Any>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
