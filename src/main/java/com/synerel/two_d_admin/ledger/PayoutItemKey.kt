/*
 * Keys each payout pair by its number string, ignoring the amount.
 */
package com.synerel.two_d_admin.ledger

val PayoutItemKey: (Pair<String, Int>) -> Any = { (number) -> number }
