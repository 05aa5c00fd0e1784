package com.synerel.two_d_admin.ui

/** Titles of the break screen's saved snapshots. */
object Ex {
    /** The time key of the 4:30 snapshot the left pane keeps frozen for a date. */
    const val TITLE_430AM = "4:30"
}

/**
 * The break split per number: remaining = ledger total less what was already submitted to brokers.
 * With a break above 0 the left table keeps min(remaining, break) and the right table gets
 * remaining - break where that is positive; a break of 0 means no break (all stays left).
 * Numbers with nothing remaining are left out; both tables are in number order.
 */
internal fun splitByBreak(
    totals: List<Pair<String, Int>>,
    submitted: Map<String, Int>,
    breakAmount: Int
): Pair<List<Pair<String, Int>>, List<Pair<String, Int>>> {
    // Example: totals (12,300), (12,200), (34,100), submitted {12: 100} and break 250 give
    // remaining (12,400), (34,100). That yields left (12,250), (34,100) and right (12,150).
    val remaining = totals.groupBy({ it.first }, { it.second })
        .map { (number, amounts) -> number to amounts.sum() - (submitted[number] ?: 0) }
        .filter { it.second > 0 }
        .sortedBy { it.first }
    // A negative break is treated like 0, and everything stays left.
    if (breakAmount <= 0) return remaining to emptyList()
    val left = remaining.map { (n, a) -> n to minOf(a, breakAmount) }
    // A number exactly at the break gets no right row, because a - break would be 0.
    val right = remaining.filter { it.second > breakAmount }.map { (n, a) -> n to a - breakAmount }
    return left to right
}

/**
 * The left rows to aggregate: the live left table for today; for an earlier date that holds a
 * break, the rows frozen in its 4:30 snapshot when one was saved; else the live left table (the
 * ledger loads any date). dateKey is the date the inputs belong to.
 */
internal fun computeLeftForAggregation(
    isToday: Boolean,
    dateKey: String,
    allBreaksForDate: Map<String, Int>,
    leftTableData: List<Pair<String, Int>>,
    frozenLeft: List<Pair<String, Int>>
): List<Pair<String, Int>> =
    if (isToday || allBreaksForDate.isEmpty() || frozenLeft.isEmpty()) leftTableData else frozenLeft

/**
 * One row per number (repeated numbers summed), in number order, without empty rows. A session
 * break above 0 (4:30 or 12:00) caps every number at it; with both set the lower one holds.
 */
internal fun mergeAndAggregate(
    left: List<Pair<String, Int>>,
    break430: Int,
    break1200: Int
): List<Pair<String, Int>> {
    // Example: 4:30 at 0 and 12:00 at 500 give a cap of 500. With both at 0 the cap is
    // Int.MAX_VALUE, meaning no cap.
    val cap = listOf(break430, break1200).filter { it > 0 }.minOrNull() ?: Int.MAX_VALUE
    return left.groupBy({ it.first }, { it.second })
        .map { (number, amounts) -> number to minOf(amounts.sum(), cap) }
        .filter { it.second > 0 }
        .sortedBy { it.first }
}

/**
 * Break by total at 60: the stake on one number whose payout at 60 times equals the total of the
 * rows the modes choose. Mode 0 takes every row; wholeMode 1 only the numbers typed in
 * wholeSEntries, tensMode 1 only the numbers whose head digit is typed in tensSEntries, breakM 1
 * only the numbers whose digit sum ends in breakS.
 */
internal fun computeBreakByTotalAm60(
    aggregated: List<Pair<String, Int>>,
    wholeMode: Int,
    wholeSEntries: String,
    tensMode: Int,
    tensSEntries: String,
    breakM: Int,
    breakS: Int
): Int {
    // Takes non-overlapping digit pairs. "12 34" gives {12, 34}; "123" gives only "12".
    val wholeNumbers = Regex("\\d{2}").findAll(wholeSEntries).map { it.value }.toSet()
    // The head-digit test looks for the character anywhere in tensSEntries, so "1,3" selects heads
    // 1 and 3. In breakM 1, digitToInt throws on a number with a non-digit character.
    val total = aggregated.filter { (n, _) ->
        (wholeMode != 1 || n in wholeNumbers) &&
            (tensMode != 1 || n.first() in tensSEntries) &&
            (breakM != 1 || n.sumOf { it.digitToInt() } % 10 == breakS)
    }.sumOf { it.second }
    // Integer division drops the remainder, for example 6,059 / 60 = 100.
    return total / 60
}
