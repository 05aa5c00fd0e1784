/*
 * A day's label, date string, RangeSession list and profit total.
 */
package com.synerel.two_d_admin

data class RangeDayRow(
    val day: String,
    val date: String,
    val sessions: List<RangeSession>,
    val dayProfit: Int
)
