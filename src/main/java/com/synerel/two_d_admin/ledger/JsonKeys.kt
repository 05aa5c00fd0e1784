package com.synerel.two_d_admin.ledger

/** Keys of the winning-number database that SellerPrefs.getWinningNumberDatabase builds. */
object JsonKeys {
    /**
     * These strings must match the keys used where the database JSON is built and read.
     */
    const val AMOUNTS = "amounts"
    const val IS_TODAY = "is_today"
    const val SALES_TIME_ID = "sales_time_id"
    const val RECORDS = "records"
    const val DATE = "date"
    const val WINNING_RESULT = "winning_result"
    const val NUM = "num"
}
