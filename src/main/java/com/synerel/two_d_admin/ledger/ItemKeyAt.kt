package com.synerel.two_d_admin.ledger

// Helper functions to satisfy LazyListScope's key: (Int -> Any) and contentType: (Int -> Any?) signatures.
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Looks up items at call time; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
