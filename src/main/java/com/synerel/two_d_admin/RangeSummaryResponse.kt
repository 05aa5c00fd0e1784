/*
 * Carries one loaded week: day rows, server total and requested range bounds.
 */
package com.synerel.two_d_admin

data class RangeSummaryResponse(
    val rows: List<RangeDayRow>,
    val totalProfit: Int,
    val rangeStart: String,
    val rangeEnd: String
)
