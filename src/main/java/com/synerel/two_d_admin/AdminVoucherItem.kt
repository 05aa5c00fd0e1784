package com.synerel.two_d_admin

/** One voucher of a sub-user as get_vouchers.php lists it (built in AdminSubUserVouchersActivity). */
data class AdminVoucherItem(
    val id: Int,
    val subUserId: Int,
    val parentUserId: Int,
    val voucherNo: Int,
    val totalAmount: Int,
    val createdAt: String,
    val itemCount: Int,
    val subUserName: String
)
