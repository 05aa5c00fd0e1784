/*
 * Holds one sub-user's account and sales figures; isActive is the only mutable field, and the
 * others change only through copy.
 */
package com.synerel.two_d_admin

data class SubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int = 0,
    var isActive: Boolean = true,
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)
