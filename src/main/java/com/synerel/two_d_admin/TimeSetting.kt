/*
 * Holds an identified time slot with its commission and ratio.
 */
package com.synerel.two_d_admin

/**
 * Only isActive can change after construction, and it defaults to false.
 */
data class TimeSetting(
    val id: Int,
    val time: String,
    val commission: Int,
    val ratio: Int,
    var isActive: Boolean = false
)
