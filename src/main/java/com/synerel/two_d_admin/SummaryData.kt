/*
 * Immutable holder of summary figures, all as whole-number Ints, plus the winning number string
 * and a voucher count.
 */
package com.synerel.two_d_admin

/**
 * Every field has a default, so SummaryData() gives an all-zero summary.
 */
data class SummaryData(
    val totalSales: Int = 0,
    val commission: Int = 0,
    val netAfterCommission: Int = 0,
    val winningPayout: Int = 0,
    val winningAmount: Int = 0,
    val winningRatio: Int = 0,
    val netProfitLoss: Int = 0,
    val breakTotal: Int = 0,
    val breakCommission: Int = 0,
    val breakNet: Int = 0,
    val breakPayout: Int = 0,
    val breakProfitLoss: Int = 0,
    val finalNet: Int = 0,
    val winningNumber: String = "",
    val voucherCount: Int = 0
)
