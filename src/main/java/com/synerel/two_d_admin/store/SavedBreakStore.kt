package com.synerel.two_d_admin.store

import com.synerel.two_d_admin.ledger.AppState

/** The break amounts saved (SellerPrefs, per date and sales time) for a whole date. */
object SavedBreakStore {
    /** Sales-time id to the break amount set for it on [date]; times without a break are left out. */
    fun getBreaksForDate(date: String): Map<String, Int> {
        // With no context this returns an empty map instead of throwing.
        val ctx = AppState.appContext ?: return emptyMap()
        // A break of 0 or less counts as none and is dropped. If sales-time ids repeat, the last
        // one wins.
        return SalesTimeStore.getSalesTimes(ctx)
            .associate { it.id to SellerPrefs.getBreakAmount1ForDateTime(ctx, date, it.id) }
            .filterValues { it > 0 }
    }
}
