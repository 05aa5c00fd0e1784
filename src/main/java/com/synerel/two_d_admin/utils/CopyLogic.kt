package com.synerel.two_d_admin.utils

import com.synerel.two_d_admin.keypad.expandToEntries
import com.synerel.two_d_admin.keypad.keypadKeywords

/**
 * Reads pasted bet text line by line. A bet line is number(s) then an amount, e.g. "12 500",
 * "12=500", "12-500", "12/34/56 500", "12R500", "12R 500/200" (the mirror takes 200), "12 500/200",
 * or a keypad keyword with its digits and amount, e.g. "1 ထိပ် 500", "123 ခွေ 100", "12/34 အကပ် 100",
 * "ပါဝါ 200". Each bet is expanded by the keypad's expandToEntries.
 */
object CopyLogic {

    // Digits, R, "/" and words; space = - , . and Myanmar punctuation only separate.
    private val tokenRegex = Regex("""\d+|[Rr]|/|[^\s\d/=,.\-Rr၊။]+""")
    /**
     * Anchored at the start, so only a line that begins with a total word counts as a total line.
     */
    private val totalRegex = Regex("""^(total|ttl|စုစုပေါင်း|ပေါင်း)""", RegexOption.IGNORE_CASE)
    /**
     * A d.m.yyyy date (with . / or -, year 20xx) or an h:mm time anywhere makes the whole line a
     * heading, even if it also holds a bet.
     */
    private val dateOrTimeRegex = Regex("""\b\d{1,2}[./-]\d{1,2}[./-]20\d{2}\b|\b\d{1,2}:\d{2}\b""")

    fun parse(text: String): ParseResult {
        val successfulItems = ArrayList<String>()
        val rawItems = ArrayList<ParsedItem>()
        val invalidLines = ArrayList<String>()
        val infoLines = ArrayList<String>()

        for (rawLine in text.lines()) {
            val original = rawLine.trim()
            // Myanmar digits ၀-၉ are read as 0-9.
            val line = original.map { if (it in '\u1040'..'\u1049') '0' + (it - '\u1040') else it }.joinToString("")
            if (line.none { it in '0'..'9' } || totalRegex.containsMatchIn(line) || dateOrTimeRegex.containsMatchIn(line)) {
                // Blank lines, headings without digits, total lines and date/time headings.
                infoLines.add(original)
                continue
            }
            val items = readBet(line)
            if (items.isEmpty()) {
                invalidLines.add(original)
            } else {
                successfulItems.add(original)
                rawItems.addAll(items)
            }
        }
        // The total is the sum of the expanded items, so "12R 500/200" counts 700.
        return ParseResult(successfulItems, rawItems, invalidLines, infoLines, rawItems.sumOf { it.amount })
    }

    /** The items of one bet line, or an empty list when the line cannot be read. */
    private fun readBet(line: String): List<ParsedItem> {
        val all = tokenRegex.findAll(line).map { it.value }.toList()
        // An R anywhere in the line makes the whole line reverse.
        val isReverse = all.any { it == "R" || it == "r" }
        val tokens = all.filter { it != "R" && it != "r" }
        val words = tokens.filter { it != "/" && !isDigits(it) }
        // At most one word is allowed, and it must be a keypad keyword. Anything else makes the
        // line invalid.
        if (words.size > 1 || (words.size == 1 && words[0] !in keypadKeywords)) return emptyList()
        val keyword = words.firstOrNull()
        val body = tokens.filter { it != keyword }
        // A bet line must end with digits, the amount.
        if (body.isEmpty() || !isDigits(body.last())) return emptyList()

        val digitTokens = body.filter { isDigits(it) }
        // An amount too large for Int makes the line invalid.
        val lastAmount = digitTokens.last().toIntOrNull() ?: return emptyList()
        if (keyword != null) {
            // The last digits are the amount; the digits before them are the keyword's number.
            val numberTokens = digitTokens.dropLast(1)
            // Only အကပ် keeps its groups apart, so "12/34 အကပ် 100" gives "12/34". Other keywords
            // join their digit groups into one number.
            val number = numberTokens.joinToString(if (keyword == "အကပ်") "/" else "")
            return toItems(expandToEntries(number, keyword, lastAmount, 0, isReverse, false))
        }

        // "amount/reverseAmount" when the only "/" stands between the last two digit groups and
        // either R was typed or the group before "/" is no two-digit number.
        val n = body.size
        // "12 500/200" gives beforeSlash 500, so 12=500 and 21=200. In "12/34" the two-digit 12
        // has no R, so the line reads as 12=34.
        val beforeSlash = if (n >= 3 && body[n - 2] == "/") body[n - 3] else null
        val useSlash = beforeSlash != null && isDigits(beforeSlash) && body.count { it == "/" } == 1 &&
            (isReverse || beforeSlash.length != 2) && digitTokens.size >= 3
        // useSlash is only true when beforeSlash is set.
        val amount = if (useSlash) beforeSlash!!.toIntOrNull() ?: return emptyList() else lastAmount
        val reverseAmount = if (useSlash) lastAmount else 0
        val numbers = digitTokens.dropLast(if (useSlash) 2 else 1)
        if (numbers.isEmpty()) return emptyList()
        val items = ArrayList<ParsedItem>()
        for (number in numbers) {
            val expanded = expandToEntries(number, null, amount, reverseAmount, isReverse || useSlash, useSlash)
            // One number that expands to nothing, e.g. a single digit, makes the whole line
            // invalid.
            if (expanded.isEmpty()) return emptyList()
            items.addAll(toItems(expanded))
        }
        return items
    }

    /**
     * Regex tokens are never empty, and a token either is all digits or holds none, so the first
     * character decides.
     */
    private fun isDigits(token: String) = token[0] in '0'..'9'

    private fun toItems(entries: List<Pair<String, Int>>) = entries.map { (number, amount) -> ParsedItem(number, amount) }
}
