/*
 * One day's row: weekday label, date string, sessions, day total.
 */
package com.synerel.two_d_admin

data class MyAccountDayRow(
    val day: String,
    val date: String,
    val sessions: List<MyAccountSession>,
    val dayProfitLoss: Int
)
