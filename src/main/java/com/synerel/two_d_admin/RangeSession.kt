/*
 * One session's numeric id, name, profit or loss and winning number.
 */
package com.synerel.two_d_admin

data class RangeSession(
    val sessionId: Int,
    val sessionName: String,
    val profitLoss: Int,
    val winningNumber: String
)
