/*
 * A session's id and name, with its summary, broker and combined figures.
 */
package com.synerel.two_d_admin

data class MyAccountSession(
    val sessionId: String,
    val sessionName: String,
    val summaryProfitLoss: Int,
    val brokerProfitLoss: Int,
    val totalProfitLoss: Int
)
