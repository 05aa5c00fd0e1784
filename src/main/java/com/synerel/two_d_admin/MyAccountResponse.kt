/*
 * A week's day rows plus the overall profit or loss total.
 */
package com.synerel.two_d_admin

data class MyAccountResponse(
    val rows: List<MyAccountDayRow>,
    val totalProfitLoss: Int
)
