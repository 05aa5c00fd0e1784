package com.synerel.two_d_admin.utils

import java.io.Serializable

/**
 * What CopyLogic.parse made of a pasted text: the lines read as bets (successfulItems) and their
 * expanded items (rawItems), the lines it could not read, the blank/heading/total lines, and the
 * sum of the items' amounts.
 */
data class ParseResult(
    val successfulItems: List<String>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val infoLines: List<String>,
    val totalAmount: Int
) : Serializable
