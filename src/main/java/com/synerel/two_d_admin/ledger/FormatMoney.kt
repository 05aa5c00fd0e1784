package com.synerel.two_d_admin.ledger

/** An amount with thousands separators, e.g. 12,500. */
fun formatMoney(amount: Int): String = String.format("%,d", amount)
