/*
 * Holds one voucher row for the list that UserVoucherAdapter binds into its item view.
 */
package com.synerel.two_d_admin

data class UserVoucher(
    val id: Int,
    val subUserId: Int,
    val subUserName: String,
    val subUserDisplayId: Int,
    val voucherNo: Int,
    val totalAmount: Double,
    val createdAt: String,
    val itemCount: Int
)
