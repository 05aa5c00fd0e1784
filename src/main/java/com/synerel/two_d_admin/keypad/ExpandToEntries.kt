package com.synerel.two_d_admin.keypad

/**
 * Turns one typed keypad bet into (two-digit number, amount) pairs. An empty list means nothing
 * valid was typed, and the keypad then keeps the input for correction.
 */

// "00" .. "99" in order; every keyword picks its numbers from this list.
private val allNumbers: List<String> = (0..99).map { it.toString().padStart(2, '0') }

/**
 * c - '0' gives the digit's value, so this holds only for '0'..'9'.
 */
private fun isEvenDigit(c: Char) = (c - '0') % 2 == 0

/**
 * Each pair's second digit is the first plus one, wrapping 9 to 0 in "90".
 */
private val nyiNumbers = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90")

// Keywords that need no typed number: each names a fixed group of numbers.
private val groupKeywords: Map<String, List<String>> = mapOf(
    "ပါဝါ" to listOf("05", "50", "16", "61", "27", "72", "38", "83", "49", "94"),
    "နက္ခတ်" to listOf("07", "70", "18", "81", "24", "42", "35", "53", "69", "96"),
    "ညီ" to nyiNumbers,
    "ကို" to nyiNumbers.map { it.reversed() },
    "ညီကို" to nyiNumbers + nyiNumbers.map { it.reversed() },
    "အပူးစုံ" to allNumbers.filter { it[0] == it[1] },
    "စုံပူး" to allNumbers.filter { it[0] == it[1] && isEvenDigit(it[0]) },
    "မပူး" to allNumbers.filter { it[0] == it[1] && !isEvenDigit(it[0]) },
    "စုံစုံ" to allNumbers.filter { isEvenDigit(it[0]) && isEvenDigit(it[1]) },
    "မမ" to allNumbers.filter { !isEvenDigit(it[0]) && !isEvenDigit(it[1]) },
    "စုံမ" to allNumbers.filter { isEvenDigit(it[0]) && !isEvenDigit(it[1]) },
    "မစုံ" to allNumbers.filter { !isEvenDigit(it[0]) && isEvenDigit(it[1]) }
)

// Keywords that take one typed digit d: each tests a number "ab" against d.
private val oneDigitKeywords: Map<String, (String, Char) -> Boolean> = mapOf(
    "ထိပ်" to { n, d -> n[0] == d },
    "နောက်" to { n, d -> n[1] == d },
    "ဘရိတ်" to { n, d -> ((n[0] - '0') + (n[1] - '0')) % 10 == d - '0' },
    "အပါ" to { n, d -> d in n },
    "စုံရှေ့ကပ်" to { n, d -> n[1] == d && isEvenDigit(n[0]) },
    "မရှေ့ကပ်" to { n, d -> n[1] == d && !isEvenDigit(n[0]) },
    "စုံနောက်ကပ်" to { n, d -> n[0] == d && isEvenDigit(n[1]) },
    "မနောက်ကပ်" to { n, d -> n[0] == d && !isEvenDigit(n[1]) },
    "စုံရှေ့နောက်" to { n, d -> (n[1] == d && isEvenDigit(n[0])) || (n[0] == d && isEvenDigit(n[1])) },
    "မရှေ့နောက်" to { n, d -> (n[1] == d && !isEvenDigit(n[0])) || (n[0] == d && !isEvenDigit(n[1])) }
)

/** Every keyword the keypad offers, in the order of its keyword panel. */
val keypadKeywords: List<String> =
    oneDigitKeywords.keys.toList() + listOf("ခွေ", "ခွေပူး", "အကပ်") + groupKeywords.keys

/**
 * An empty string fails, so "" or "/3" yields no entries.
 */
private fun allDigits(s: String) = s.isNotEmpty() && s.all { it in '0'..'9' }

fun expandToEntries(
    number: String,
    keyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    amountUseSlash: Boolean
): List<Pair<String, Int>> {
    if (keyword == null) {
        // Plain bet: exactly two digits; R adds the mirror, which takes the reverse amount after
        // "/". A double is its own mirror and is listed once.
        if (number.length != 2 || !allDigits(number)) return emptyList()
        val entries = ArrayList<Pair<String, Int>>()
        // An amount of 0 leaves the number out, so "12" R 0/50 lists only 21.
        if (amount > 0) entries.add(number to amount)
        val mirror = number.reversed()
        val mirrorAmount = if (amountUseSlash) reverseAmount else amount
        if (isReverse && mirror != number && mirrorAmount > 0) entries.add(mirror to mirrorAmount)
        return entries
    }
    // Keyword bets need a positive amount and never use reverseAmount.
    if (amount <= 0) return emptyList()
    val oneDigitRule = oneDigitKeywords[keyword]
    val numbers: List<String> = when {
        keyword in groupKeywords -> groupKeywords.getValue(keyword)
        oneDigitRule != null ->
            if (number.length == 1 && allDigits(number)) allNumbers.filter { oneDigitRule(it, number[0]) } else emptyList()
        keyword == "ခွေ" || keyword == "ခွေပူး" -> {
            // Ordered pairs of two different typed digits; ခွေပူး adds each digit's double.
            val digits = number.toList().distinct()
            if (!allDigits(number) || digits.size < 2) emptyList()
            else digits.flatMap { a -> digits.filter { b -> a != b || keyword == "ခွေပူး" }.map { b -> "$a$b" } }
        }
        keyword == "အကပ်" -> {
            // "A/B": each digit of A with each digit of B, in both orders.
            val groups = number.split("/")
            if (groups.size != 2 || !allDigits(groups[0]) || !allDigits(groups[1])) emptyList()
            else groups[0].flatMap { a -> groups[1].flatMap { b -> listOf("$a$b", "$b$a") } }.distinct()
        }
        else -> emptyList()
    }
    // Every number of a keyword bet takes the full amount.
    return numbers.map { it to amount }
}
