/*
 * Holds one user's account settings, active flag and sales totals, shown one per row in the user
 * list.
 */
package com.synerel.two_d_admin

data class User(
    val id: Int,
    val username: String,
    val commissionRate: Int, // %
    val compensation: Int,
    var isActive: Boolean,
    val password: String = "",
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)
