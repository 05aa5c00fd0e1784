package com.synerel.two_d_admin.utils

import java.io.Serializable

/** One pasted bet after expansion: a two-digit number and its amount. */
data class ParsedItem(
    val number: String,
    val amount: Int
) : Serializable
